package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184859$19 implements Runnable {
    Audio184859$19(final Audio184859 audio) {
        this.audio=audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio184859 audio;
}
