/*
 * Contract for creating an item binding and filling it with a title, an image URI and an aspect
 * ratio; bind receives bindings made by inflate.
 */
package com.obratix.sirinebulanramadhan;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public interface ItemBindingUtils {
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    void bind(ViewDataBinding binding, String title, String imageUri, String imageAspectRatio);
}
