package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184858$19 implements Runnable
{
	final Audio184858 audio;

	Audio184858$19(Audio184858 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure message is shown.
		this.audio.removeDialog(3);
		
		Toast.makeText(
			this.audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
