/*
 * Receives a click on a dashboard item, with the clicked view and its holder.
 */
package com.obratix.sirinebulanramadhan;

import android.view.View;

public interface ClickableItemListener {
    void onItemClick(View view, ItemViewHolder holder);
}
