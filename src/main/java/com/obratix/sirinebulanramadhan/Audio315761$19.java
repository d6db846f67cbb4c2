package com.obratix.sirinebulanramadhan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be obtained.
 */
final class Audio315761$19 implements Runnable {

	final Audio315761 this$0;
	
	Audio315761$19(Audio315761 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
