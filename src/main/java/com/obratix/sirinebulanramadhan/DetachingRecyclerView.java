/*
 * A RecyclerView that drops its adapter when removed from the window. swapAdapter with null and
 * true also removes and recycles the views already shown, so none stay held after detaching.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // detach the adapter and recycle its existing views
        swapAdapter(null, true);
    }
}
