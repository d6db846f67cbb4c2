/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.obratix.sirinebulanramadhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio315768 owner;
	
	TrackInfoErrorRunnable(Audio315768 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
