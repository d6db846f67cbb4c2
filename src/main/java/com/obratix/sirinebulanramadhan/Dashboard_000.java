/*
 * Configures the root dashboard screen, a grid of items whose targets come from string-array
 * resources, and launches the chosen screen when an item is tapped. Most overrides return fixed
 * values that the DashboardActivity base class reads for ads, analytics, layout spans, toolbar and
 * background. A tap reaches the main onItemClick either directly or through the ViewHolder
 * overload, which passes the adapter position, item id and binding. The position indexes the
 * class-name array, and IntentLauncher opens that class. Item bindings are treated as
 * DashboardBinding, and one ItemBindingHelper is created lazily and shared by every instance
 * through a static field.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obratix.sirinebulanramadhan.databinding.DashboardBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ClickableItemListener {
    /**
     * Fixed at true, so isRootDashboard reports this as the top-level dashboard and
     * isParentReachable always returns false.
     */
    private static final boolean ROOT_DASHBOARD = true;
    /**
     * Static, so a single helper is created on the first call to getItemBindingUtils and is then
     * shared by every instance of this activity.
     */
    private static ItemBindingHelper itemBindingHelper;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean firstLoad = true;
    private boolean firstResume = true;

    /**
     * CLEAR_TOP means that, when an instance already exists in the task, the activities above it
     * are closed instead of another dashboard being stacked on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    /**
     * Returns the class name array from the passed context's string resources.
     */
    @Override
    public String[] getClassNamesArray(Context context) {
        // Same array resource that onItemClick indexes by position and that
        // getParentClassNamesArray returns.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isRootDashboard() {
        return ROOT_DASHBOARD;
    }

    @Override
    protected boolean isParentReachable() {
        // The check short-circuits on isRootDashboard, so while ROOT_DASHBOARD is true the parent
        // checker is never consulted and the result is false.
        return !isRootDashboard() && parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * Four columns; portrait allows 4 to 4 spans, landscape may grow to 5, and 180.0f is the
     * minimum span size.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // The adapter receives this activity twice, once as binding provider and once as click
        // listener, plus an aspect-ratio string.
        return new DashboardAdapter(this, this, "16:9");
    }

    /**
     * Walks the view tree depth-first and ignores null input. It clears each background drawable's
     * callback so the drawable stops referencing its view, recurses into every child, and removes
     * a group's children only after all of them have been visited.
     */
    private void unbindDrawables(View view ) {
        if (view != null ) {

            if (view.getBackground() != null ) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup ) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++ ) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view ).removeAllViews();
            }
        }
    }

    /**
     * Set the content view.
     */
    @Override
    protected void setContentView () {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }


    /**
     * Handles the item actions when the user clicks an item
     */
    public void onItemClick(View view, int position, long itemId, ViewDataBinding binding) {
        boolean hasCollapsingToolBar = false;
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);

        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        // Positions at or beyond the array length do nothing, so an adapter showing more items
        // than the resource lists cannot index past its end.
        if (position < classNames.length) {

            // finally launch the appropriate activity using the selected index
            if (useSharedElements) {
                // Looks up the target class's theme to learn which app-bar layout it uses. Only
                // the two collapsing layouts set hasCollapsingToolBar; every other id falls
                // through to the no-op default.
                String theme = ThemeUtils.getThemeForClass(this, classNames[position]);

                int layoutId = ThemeUtils.getAppBarLayoutId(theme, R.attr.app_bar_layout);

                switch (layoutId) {
                    case R.layout.collapsing_app_bar_with_image:
                    case R.layout.collapsing_app_bar_no_image:
                        hasCollapsingToolBar = true;
                        break;
                    case R.layout.standard_app_bar_with_image_inside:
                    case R.layout.standard_app_bar_with_image_outside:
                    case R.layout.standard_app_bar_no_image:
                    default:
                        break;
                }

                DashboardBinding itemBinding = (DashboardBinding) binding;
                ConstraintLayout itemRoot = itemBinding.itemRoot;
                if (itemRoot != null) {
                    // Transition names carry the item id as a suffix: for example, item 7 gets
                    // item_root_7 and item_title_7, so each tapped item's names differ from its
                    // neighbours'.
                    ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
                }

                View statusBar = this.findViewById(android.R.id.statusBarBackground);
                View navigationBar = this.findViewById(android.R.id.navigationBarBackground);
                List<Pair<View, String>> pairList = new ArrayList<>(8);
                TextView textView = itemBinding.itemTitle;
                if (textView != null) {
                    ViewCompat.setTransitionName(textView, "item_title_" + itemId);

                    // The title is paired with collapsing_toolbar or toolbar, depending on the
                    // target's app bar as chosen by the switch above.
                    if (hasCollapsingToolBar) {
                        pairList.add(Pair.create((View) textView, "collapsing_toolbar"));
                    } else {
                        pairList.add(Pair.create((View) textView, "toolbar"));
                    }
                }
                pairList.add(Pair.create(statusBar, "android:status:background"));
                pairList.add(Pair.create(navigationBar, "android:navigation:background"));
                pairList.add(Pair.create((View) toolbar, "toolbar"));

                pairList.toArray(new Pair[pairList.size()]);
                IntentLauncher.launchActivity(this, classNames[position]);
            } else {
                IntentLauncher.launchActivity(this, classNames[position]);
            }
            // Reset after every in-range launch, whether or not shared elements were used.
            DashboardState.skipTransition = false;
            DashboardState.transitionCount = 0;
        }
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingHelper == null) itemBindingHelper = new ItemBindingHelper();
        return itemBindingHelper;
    }

    /**
     * Handles the item actions when the user clicks an item
     */
    @Override
    public void onItemClick(View v, ItemViewHolder holder) {
        // Unwraps the ViewHolder into the four values the other overload needs. The binding must
        // be a DashboardBinding, since that overload casts it when shared elements are on.
        onItemClick(v, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    public Class<DashboardBinding> getItemBindingClass() {
        return DashboardBinding.class;
    }

    public DashboardBinding getBinding(ViewDataBinding binding) {
        // Class.cast returns null for null and throws ClassCastException for any other binding
        // type.
        return DashboardBinding.class.cast(binding);
    }
}
