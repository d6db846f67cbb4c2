/*
 * Error end of Audio315761's track-info flow: none of the detail fields or showingTrackInfo change
 * and dialog 2 is not opened, so the toast is all the user sees.
 */
package com.obratix.sirinebulanramadhan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be obtained.
 */
final class Audio315761InfoFailedRunnable implements Runnable {

	final Audio315761 owner;
	
	Audio315761InfoFailedRunnable(Audio315761 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
