/*
 * ItemBindingUtils implementation for the DashboardBinding layout. inflate creates the binding
 * without attaching it to the parent, as RecyclerView requires. bind writes the title, the image's
 * aspect ratio and the image itself.
 */
package com.obratix.sirinebulanramadhan;

import android.databinding.ViewDataBinding;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.obratix.sirinebulanramadhan.databinding.DashboardBinding;

/**
 * Fills a dashboard item: its title, and its image loaded by Glide.
 */
public class ItemBindingHelper implements ItemBindingUtils {
    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return DashboardBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ViewDataBinding binding, String title, String imageUri, String imageAspectRatio) {
        // The cast fails unless the binding was created by inflate above.
        DashboardBinding item = (DashboardBinding) binding;
        item.itemTitle.setText(title);
        ((ConstraintLayout.LayoutParams) item.itemImage.getLayoutParams()).dimensionRatio = imageAspectRatio;
        // A null or empty URI hides the image with GONE, and the ratio set above still applies to
        // the hidden view. Visibility is set in both branches because holders are reused, and an
        // earlier item may have hidden the image.
        if (imageUri == null || imageUri.isEmpty()) {
            item.itemImage.setVisibility(View.GONE);
        } else {
            item.itemImage.setVisibility(View.VISIBLE);
            Glide.with(item.getRoot().getContext()).load(Uri.parse(imageUri)).into(item.itemImage);
        }
    }
}
