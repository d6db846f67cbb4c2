package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Dashboard_000 start() {
        ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class).setup();
        Dashboard_000 activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.dashboard_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return activity;
    }

    @Test
    public void listsItsItems() {
        Dashboard_000 activity = start();
        assertEquals("Sirine Bulan Ramadhan", activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.dashboard_recycler);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(8, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) item.findViewById(R.id.item_title)).getText().toString());
        }
    }
}
