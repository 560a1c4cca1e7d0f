/*
 * Runnable that replaces dialog 3 with a long toast from the unable_to_get_track_info string.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184874$19 implements Runnable {
	final Audio184874 activity;

	Audio184874$19(Audio184874 audio184874) {
		super();
		activity = audio184874;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed before the failure is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
