/*
 * Error end of Audio315766's track-info flow: only dialog 3 goes away and a long toast reports the
 * failure. The detail fields, the task reference and the pending item are left as they are.
 */
package com.obratix.sirinebulanramadhan;

import android.widget.Toast;

final class Audio315766InfoFailedRunnable implements Runnable {
    final Audio315766 owner;

    @Override
    public final void run() {

        // Removes dialog 3 first so the failure toast is not shown over it.
        owner.removeDialog(3);
        final Toast toast =
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    Audio315766InfoFailedRunnable(final Audio315766 owner) {
        this.owner = owner;
    }
}
