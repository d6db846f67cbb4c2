/*
 * Wraps a service in a Binder that holds it only weakly, so clients must check serviceRef.get()
 * for null.
 */
package com.obratix.sirinebulanramadhan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
