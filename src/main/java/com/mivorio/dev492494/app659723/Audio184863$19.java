/*
 * Closes the owner's dialog 3 and shows a long toast from a string resource saying track info
 * could not be got.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

  final class Audio184863$19 implements Runnable {
    final Audio184863 owner;

    Audio184863$19(Audio184863 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
