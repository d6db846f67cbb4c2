/*
 * Supplies the ItemBindingUtils that the dashboard adapter uses to inflate and bind its items.
 */
package com.obratix.sirinebulanramadhan;

public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();
}
