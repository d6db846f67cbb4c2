/*
 * Checks the dashboard activity's list, its tap and share intents, and the image decode format.
 * start() runs the activity through its lifecycle, then forces a 1080 by 4000 pixel measure and
 * layout so that the RecyclerView binds a holder for every row. item() then fetches a row's view
 * by adapter position. The tests read the bound rows, check the intents started by the Market row
 * and by the share menu entry, and read the decode format Glide was configured with.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    static Dashboard_000 start() {
        Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Without a measure and layout the RecyclerView binds no holders; the 4000 px height is
        // what lets all eight rows be found by the tests below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return activity;
    }

    static View item(Dashboard_000 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.dashboard_recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so asking
        // for an unbound position throws here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsItsItems() {
        Dashboard_000 activity = start();
        assertEquals("Sirine Bulan Ramadhan", activity.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(8, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) item(activity, i).findViewById(R.id.item_title)).getText().toString());
            assertEquals(View.VISIBLE, item(activity, i).findViewById(R.id.item_image).getVisibility());
        }
    }

    /** The Market item runs its class (an activity at a position: AudioScreenTest opens each screen so). */
    @Test
    public void tapOnTheMarketItemOpensTheStore() {
        Dashboard_000 activity = start();
        // Position 7 is the last of the eight rows, the Market item.
        item(activity, 7).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.obratix.sirinebulanramadhan", started.getDataString());
    }

    @Test
    public void shareActionSendsTheAppsText() {
        Dashboard_000 activity = start();
        // onOptionsItemSelected must report the share entry as handled and start a SEND intent
        // carrying the app's name and store page.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_app)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Sirine Bulan Ramadhan https://play.google.com/store/apps/details?id=com.obratix.sirinebulanramadhan",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void glideReadsTheDecodeFormatFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        // The format is read by reflection from Glide's private decodeFormat field of the instance
        // built for this application.
        Object format = ReflectionHelpers.getField(Glide.get(app), "decodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
