/*
 * A binding for the dashboard row layout that holds its root, title and image views, found once by
 * id. inflate is the only way to build one, because the constructor is private.
 */
package com.obratix.sirinebulanramadhan.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obratix.sirinebulanramadhan.AspectRatioImageView;
import com.obratix.sirinebulanramadhan.R;

/**
 * Binding of R.layout.dashboard_item, as data binding would generate it.
 */
public class DashboardBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;
    public final AspectRatioImageView itemImage;

    private DashboardBinding(View root) {
        super(root);
        // The casts assume the layout's views have these types. A missing id leaves the field
        // null.
        itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
        itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
    }

    /**
     * attachToParent goes to LayoutInflater unchanged. When it is true, LayoutInflater returns the
     * parent rather than the row, so the views are then looked up under the parent.
     */
    public static DashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
