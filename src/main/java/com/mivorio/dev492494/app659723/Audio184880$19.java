package com.mivorio.dev492494.app659723;

import android.widget.Toast;

// shown when the track info could not be obtained
final class Audio184880$19 implements Runnable {
    final Audio184880 outer;

    Audio184880$19(Audio184880 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay open behind the long toast.
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
