package com.obratix.sirinebulanramadhan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial helpers.
 */
public abstract class InterstitialHelperBase {
    /**
     * These fields are static, so all helper instances share the receiver, the captured item and
     * the flags.
     */
    static Context appContext;
    private static AudioServiceReceiver audioServiceReceiver;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static boolean wasPlaying;
    boolean isEnabled = true;
    private Runnable pendingAction;

    /**
     * Registers at most once: while a receiver is held, later calls do nothing. Unregister through
     * a context that can remove this registration.
     */
    static void registerAudioReceiver(Context context) {
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioServiceReceiver.ACTION_AUDIO_SERVICE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioServiceReceiver, intentFilter);
        }
    }
    
    static void unregisterAudioReceiver(Context context) {
        if (audioServiceReceiver != null) {
            try {
                // Unregistering a receiver that this context does not hold throws
                // IllegalArgumentException; the exception is caught so the field below is still
                // cleared.
                context.unregisterReceiver(audioServiceReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even if unregistering failed, so a later register call creates a new
            // receiver.
            audioServiceReceiver = null;
        }
    }

    protected abstract int getAdState();

    /**
     * Called to check if the implementing class can show an ad at this moment.
     */
    protected abstract boolean canShowAd(Activity activity);

    /**
     * With no action stored this does nothing; a stored action runs once and is then cleared.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Stores an action to run once the ad is done with and tries to show the ad.
     *
     * @param activity           The activity requesting the ad to be shown
     * @param action             The action (in the form of a runnable) to be executed after the ad closes.
     */
    public final boolean showAd(Activity activity, Runnable action) {
        // This replaces any earlier action that has not run yet.
        pendingAction = action;
        // While the ad is still loading, the action runs at once, so tryShow below finds nothing
        // pending.
        if (getAdState() == AdState.LOADING) {
            runPendingAction();
            AdManager.resume();
        }
        boolean result = tryShow(activity);
        // The action also runs when the state reads LOADED after tryShow, even if tryShow returned
        // true.
        if (!result || getAdState() == AdState.LOADED) {
            // the ad was not shown, so execute the runnable here
            runPendingAction();

            AdManager.resume();
        }
        return result;
    }

    protected abstract boolean isLoaded();

    /**
     * Try to show the ad, return true if we ended up showing it.
     *
     * @param activity           The activity requesting the ad to be shown
     */
    protected abstract boolean tryShow(Activity activity);

    // call this to load the ad
    protected abstract void load();

    protected void onHidden() {
    }

    protected final void onClosedAction() {
        // Only SHOWING or CLOSED run the action; the refresh below happens in every state.
        if (getAdState() == AdState.SHOWING || getAdState() == AdState.CLOSED) {
            // run the pending runnable action
            runPendingAction();
        }

        AdManager.resume();
    }

    protected final void onFailed() {
        // On failure the action runs only if the state is CLOSED.
        if (getAdState() == AdState.CLOSED) {
            // run the pending runnable action
            runPendingAction();
        }

        AdManager.resume();
    }

    // Receives playback state changes from the audio service.
    public static class AudioServiceReceiver extends BroadcastReceiver {
        private static final String ACTION_AUDIO_SERVICE = "com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_AUDIO_SERVICE.equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.STATE");
                // valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set captures the
                        // item.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.obratix.sirinebulanramadhan.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
