package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio184866$19 implements Runnable {
    final Audio184866 activity;

    Audio184866$19(Audio184866 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
