package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184879$19 implements Runnable {
	final Audio184879 this$0;

	Audio184879$19(Audio184879 self) {
		this.this$0 = self;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is dismissed first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
