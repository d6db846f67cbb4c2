/*
 * Tests when the interstitial helper runs the caller's action around an ad, and the static audio
 * receiver that records a paused track. FakeAd lets a test set the ad state and makes tryShow
 * succeed only from LOADED. That lets showAd's deferral be traced through onFailed and
 * onClosedAction. Each action appends its name to ran, so the string shows which actions ran and
 * in what order. The receiver test sends STATE_CHANGED broadcasts shaped like the audio service's
 * and reads the helper's static fields directly.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Collects the names of the actions that ran, in run order; "bc" means b and then c ran.
     */
    private final StringBuilder ran = new StringBuilder();

    private Runnable action(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.append(name);
            }
        };
    }

    /** An ad whose state the test sets; tryShow shows it when the state is LOADED. */
    static class FakeAd extends StandInInterstitialHelper {
        /**
         * Holds an AdState constant the test sets; it starts at 0.
         */
        int state;

        @Override
        protected int getAdState() {
            return state;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            if (state != AdState.LOADED) {
                return false;
            }
            // A successful show moves the state to SHOWING, so the test must set LOADED again
            // before the next showAd can show.
            state = AdState.SHOWING;
            return true;
        }
    }

    @Test
    public void withNoAdTheActionRunsOnceAtOnce() {
        // A plain StandInInterstitialHelper has no ad to show: showAd returns false and the action
        // runs immediately, once.
        assertFalse(new StandInInterstitialHelper().showAd(activity, action("a")));
        assertEquals("a", ran.toString());
    }

    @Test
    public void aShownAdDefersTheLatestActionUntilItCloses() {
        FakeAd ad = new FakeAd();
        ad.state = AdState.LOADED;
        assertTrue(ad.showAd(activity, action("a")));
        ad.state = AdState.LOADED;
        // The second action replaces the first while an ad is up, so a never runs and only b runs
        // when the ad closes.
        assertTrue(ad.showAd(activity, action("b")));
        assertEquals("", ran.toString());
        // onFailed while the state is still SHOWING runs nothing.
        ad.onFailed();
        assertEquals("", ran.toString());
        ad.state = AdState.CLOSED;
        ad.onClosedAction();
        // The repeated onClosedAction runs nothing more: the deferred action runs once.
        ad.onClosedAction();
        assertEquals("b", ran.toString());

        ad.state = AdState.LOADED;
        ad.showAd(activity, action("c"));
        ad.state = AdState.CLOSED;
        // With the state CLOSED, onFailed also releases the deferred action, so c runs.
        ad.onFailed();
        assertEquals("bc", ran.toString());

        ad.state = AdState.LOADING;
        // An ad still LOADING is not shown: showAd returns false and d runs at once.
        assertFalse(ad.showAd(activity, action("d")));
        assertEquals("bcd", ran.toString());
    }

    private void sendState(Context context, String state, AudioItem item) {
        Intent intent = new Intent("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED");
        // The default category matches the service's own broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.STATE", state);
        intent.putExtra("com.obratix.sirinebulanramadhan.extra.CURRENT_ITEM", item);
        context.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the registered receiver before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstPauseAfterAwaitingRecordsItsItem() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerAudioReceiver(app);
        // The helper's fields are static and outlive a single test, so they are reset before use.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;
        AudioItem first = new AudioItem("One", "", "one.mp3", AudioItem.TrackType.ASSET);
        sendState(app, "Playing", first);
        // A Playing broadcast leaves awaitingItem set; only a pause records the item.
        assertTrue(InterstitialHelperBase.awaitingItem);
        sendState(app, "Paused", first);
        // The first pause records One and clears awaitingItem, so this later pause with Two leaves
        // currentItem unchanged.
        sendState(app, "Paused", new AudioItem("Two", "", "two.mp3", AudioItem.TrackType.ASSET));
        assertFalse(InterstitialHelperBase.awaitingItem);
        assertEquals("One", InterstitialHelperBase.currentItem.title);

        InterstitialHelperBase.unregisterAudioReceiver(app);
        // Unregistering must null the static receiver field, read here by reflection.
        assertNull(ReflectionHelpers.getStaticField(InterstitialHelperBase.class, "audioServiceReceiver"));

        // a context that does not hold the receiver throws, and the receiver is cleared all the same
        InterstitialHelperBase.registerAudioReceiver(app);
        InterstitialHelperBase.unregisterAudioReceiver(new ContextWrapper(app) {
            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                throw new IllegalArgumentException("Receiver not registered");
            }
        });
        assertNull(ReflectionHelpers.getStaticField(InterstitialHelperBase.class, "audioServiceReceiver"));
    }
}
