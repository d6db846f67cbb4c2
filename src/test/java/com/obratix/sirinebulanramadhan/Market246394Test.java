/*
 * Checks how Market246394 turns a store sublink from app resources into a link to open.
 * withSublink wraps the activity so that getApplicationContext returns a context whose resources
 * answer only the sublink string differently. handleViews makes one exact VIEW URL resolve to a
 * fake browser. opened runs runIntent and reads the data of the intent started on the test
 * activity. With activity checks on, a URL that nothing handles cannot be started, which exposes
 * the fallback order and the toast shown when nothing opens.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Market246394Test {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android throws when no activity handles a VIEW intent; no store is installed here.
        shadowOf(app).checkActivities(true);
    }

    /** A context whose application resources give the sublink. */
    private Context withSublink(final String sublink) {
        final Resources base = app.getResources();
        // The resources are built on the base's assets, metrics and configuration, so every lookup
        // other than the sublink string behaves as in the app.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market246394_sublink ? sublink : base.getString(id);
            }
        };
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Activities started through this wrapper land on the test activity, while resources come
        // from the wrapped application context.
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }

    private void handleViews(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        // Only this exact VIEW intent resolves; any other URL, such as the market scheme, still
        // has no handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    private String opened(String sublink) {
        new Market246394().runIntent(withSublink(sublink));
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void withoutAStoreEachIdFallsBackToItsWebLink() {
        // Each case pairs a sublink with the web link it must fall back to. The links differ by
        // kind: search goes under store without apps, and the dev id gets https.
        String[][] cases = {
                {"details?id=a.b", "http://play.google.com/store/apps/details?id=a.b"},
                {"developer?id=Maker", "http://play.google.com/store/apps/developer?id=Maker"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
                {"search?q=sirine", "http://play.google.com/store/search?q=sirine"}};
        for (String[] c : cases) {
            // Only the web link is made resolvable, so runIntent has to pass over the store scheme
            // and fall back to it.
            handleViews(c[1]);
            assertEquals(c[1], opened(c[0]));
        }
    }

    @Test
    public void nothingToOpenShowsTheToast() {
        // No URL is registered here, so no link resolves and the unable-to-open toast is the
        // outcome.
        new Market246394().runIntent(withSublink("details?id=a.b"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonOpensItsStoreOrToastsForAnEmptyId() {
        // Setting Build.MANUFACTURER by reflection sends runIntent down its other store branch.
        // That branch builds the apps link from the text after "id=", so details?id=a.b opens
        // apps/a.b.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        handleViews("amzn://apps/a.b");
        assertEquals("amzn://apps/a.b", opened("details?id=a.b"));

        // details?x has no id, so the manufacturer branch has nothing to open and shows the toast.
        new Market246394().runIntent(withSublink("details?x"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
