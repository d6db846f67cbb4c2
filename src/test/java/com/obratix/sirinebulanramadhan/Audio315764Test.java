/*
 * Runs the shared audio screen suite on Audio315764 and adds a test of the elapsed-time blink. The
 * test plays the first row, then pauses, resumes and pauses again, and finally recreates the
 * activity. After each step, time samples the current-time view over several ticks of the main
 * looper.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class Audio315764Test extends AudioScreenTest<Audio315764> {
    public Audio315764Test() {
        super(Audio315764.class);
    }

    /** The visibilities the elapsed time takes over a few blink ticks. */
    private Set<Integer> time() {
        // A set keeps only the distinct visibilities. A blinking view yields both values and a
        // steady one yields just VISIBLE.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // Four steps of 300 ms each, 1.2 s in all, advance the paused main looper so that the
            // screen's scheduled blink toggles run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    /** The time blinks while paused (also after a rotation) and stays shown while playing. */
    @Test
    public void blinksTheTimeOnlyWhilePaused() {
        Set<Integer> both = new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE));
        open();
        // Clicking the first row starts playback, and pump lets it reach the playing state.
        row(0).performClick();
        pump();
        assertEquals(Collections.singleton(View.VISIBLE), time());
        click(R.id.pause);
        assertEquals(both, time());
        click(R.id.play);
        assertEquals(Collections.singleton(View.VISIBLE), time());
        click(R.id.pause);
        controller.recreate();
        // recreate replaces the Activity, so the field is pointed at the new one before any view
        // is looked up.
        activity = controller.get();
        pump();
        assertEquals(both, time());
    }
}
