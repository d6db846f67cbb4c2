/*
 * Base activity for a grid screen. onCreate sizes a GridLayoutManager from the screen width and
 * orientation, optionally pads every cell, sets a background, and installs the adapter from
 * createAdapter(). It then loads a banner ad if the subclass asks for one. Subclasses supply every
 * layout and look setting through the abstract getters. The layout must contain dashboard_recycler
 * and, when ads are shown, contentAdLayout. The content view must already be set when findViewById
 * runs, right after super.onCreate.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen that shows its items in a grid.
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected boolean useSharedElements = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.dashboard_recycler);
        Configuration config = getResources().getConfiguration();
        // Orientation only selects the upper bound on columns; the lower bound and the column
        // width are the same in both orientations.
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Fits as many columns of getLayoutMinSpanSize() dp as the width allows, then clamps the
        // count to the min and max, with max winning if min exceeds it. For example, 411 dp wide
        // with 120 dp spans gives 3.4, which the cast truncates to 3, and 3 is kept if min is 2
        // and max is 4. A span size of 0 divides to Infinity, which casts to Integer.MAX_VALUE and
        // is then clamped to max.
        int spans = Math.min(maxSpans, Math.max(getLayoutMinSpans(), (int) (config.screenWidthDp / getLayoutMinSpanSize())));
        recyclerView.setLayoutManager(new GridLayoutManager(this, spans));
        // Decoration type 1 adds the same inset around every cell; any other value adds none.
        // Because each cell is inset on all four sides, the gap between neighbouring cells is
        // twice the size.
        if (getDecorationType() == 1) {
            // Converts the dp size to pixels once and truncates the result; for example, 4 dp at
            // density 2.0 gives 8 px.
            final int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(),
                    getResources().getDisplayMetrics());
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            });
        }
        if (getBackgroundImageEnabled()) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }
        recyclerView.setAdapter(createAdapter());
        // The banner is requested only after the grid is fully set up, so a failing ad load cannot
        // leave the list without an adapter.
        if (getShowAdsOnDashboard()) {
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delegates to the inherited three-argument overload, passing the subclass's share
        // setting.
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract DashboardAdapter createAdapter();
}
