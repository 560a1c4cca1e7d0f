package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184860$19 implements Runnable {
    Audio184860$19(final Audio184860 audio) {
        this.audio=audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio184860 audio;
}
