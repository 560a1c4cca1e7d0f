package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184879$19 implements Runnable {
	final Audio184879 activity;

	Audio184879$19(Audio184879 self) {
		this.activity = self;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
