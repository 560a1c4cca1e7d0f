/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184882$19 implements Runnable {
    final Audio184882 audio;

    Audio184882$19(Audio184882 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
