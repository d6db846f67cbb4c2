/*
 * Sets up every screen in a fixed order. onCreate lets the subclass inflate its layout through
 * setContentView. When the toolbar is enabled, it then installs the toolbar as the action bar,
 * with an up arrow only if the parent is reachable. onPostCreate then reports the toolbar's solid
 * background colour to onToolbarSwatchReady. Menu handling shares isParentReachable: the home item
 * opens the dashboard and finishes this screen, and the share item sends a plain-text message with
 * the app name and its store link. ParentChecker gives subclasses one way to compute reachability.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: toolbar, title, up navigation and the share-the-app action.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be set before findViewById below can find R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Without a reachable parent no up arrow is shown, which matches the check on the home
            // item in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 when there is no toolbar or its background is not a plain ColorDrawable; the
        // text colour is always passed as unknown.
        int color = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(color, -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the subclass has built its views; -1 means no colour is known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Not the framework override: subclasses call it with their own inflater and flag. It returns
     * true so the menu is shown even when nothing was inflated.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareEnabled) {
        if (shareEnabled) {
            inflater.inflate(R.menu.share_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation starts the dashboard anew and closes this screen rather than returning
        // through the back stack; when the parent is not reachable, the home item falls through to
        // the superclass.
        if (id == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        if (id == R.id.share_app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The share text template takes two arguments: the app name and a store URL built from
            // this app's package name.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name),
                    "https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Tells whether a screen is listed by the dashboard that leads back to it.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True only for the "material" style when this activity's own class name is in its parent
         * class names array; any other style, including null, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style)
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
