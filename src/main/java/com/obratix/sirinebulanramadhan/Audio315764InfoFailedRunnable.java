/*
 * Error end of Audio315764's track-info flow: the detail fields, showingTrackInfo and the task
 * reference are left as they are, and dialog 2 is not opened.
 */
package com.obratix.sirinebulanramadhan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio315764InfoFailedRunnable implements Runnable {
    final Audio315764 outer;

    Audio315764InfoFailedRunnable(Audio315764 owner) {
        outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
