/*
 * Run on the owner activity, it closes dialog 3 and shows a long toast saying track info could not
 * be fetched, leaving all track info fields untouched.
 */
package com.obratix.sirinebulanramadhan;

import android.widget.Toast;

final class  TrackInfoFailedRunnable implements Runnable {
    // Instantiation methods.
    TrackInfoFailedRunnable(final Audio315767 owner) {
        this.owner = owner;
    }

    /////////////////////////////
    // Inherited class members.
    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }

    ////////////////////////////
    // Non-inherited members.
    private final Audio315767 owner;
}
