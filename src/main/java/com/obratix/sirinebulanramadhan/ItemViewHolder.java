/*
 * RecyclerView holder that keeps the data binding whose root view it wraps, so the adapter can
 * rebind it on reuse.
 */
package com.obratix.sirinebulanramadhan;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
