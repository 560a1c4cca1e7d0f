/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184883$19 implements Runnable {
    final Audio184883 activity;

    Audio184883$19(Audio184883 audio184883) {
        this.activity = audio184883;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
