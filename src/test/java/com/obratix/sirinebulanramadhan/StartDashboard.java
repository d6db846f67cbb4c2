/*
 * Starts the app's launcher activity as a device would, lets its layout and main-thread work
 * settle, prints the title and the dashboard list's item titles, and saves a PNG of the screen; it
 * asserts nothing.
 */
package com.obratix.sirinebulanramadhan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: launches the manifest's MAIN/LAUNCHER activity in Robolectric, prints what
 * the screen shows and saves a screenshot to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDashboard {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity the package answers MAIN/LAUNCHER with is used; get(0) throws if the
        // manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<?> cls = Class.forName(launcher.activityInfo.name);
        // setup drives the activity through create, start and resume so its views exist.
        android.app.Activity activity = Robolectric.buildActivity(cls.asSubclass(android.app.Activity.class)).setup().get();
        View root = activity.getWindow().getDecorView();
        // Twenty passes of fixed 720 by 1280 layout, pre-draw and looper idling let the
        // RecyclerView bind its rows and posted work run; the sleep gives other threads time to
        // post their results.
        for (int i = 0; i < 20; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            root.getViewTreeObserver().dispatchOnPreDraw();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.dashboard_recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows not laid out within the 1280-pixel height have no view holder and print as off
            // screen.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            String title = holder == null ? "(off screen)"
                    : ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString();
            System.out.println("Item " + (i + 1) + ": " + title);
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels; the file goes under target, relative
        // to the working directory.
        root.draw(new Canvas(bitmap));
        File file = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
