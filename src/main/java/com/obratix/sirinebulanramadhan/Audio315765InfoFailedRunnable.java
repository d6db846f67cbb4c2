/*
 * Runnable that closes the loading dialog and shows a long toast instead of track info, leaving
 * the owner's track-info fields untouched.
 */
package com.obratix.sirinebulanramadhan;

import android.widget.Toast;

final class Audio315765InfoFailedRunnable implements Runnable {

    private final Audio315765 owner;

    Audio315765InfoFailedRunnable(Audio315765 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: loading track info dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
