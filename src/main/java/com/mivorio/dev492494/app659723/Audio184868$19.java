package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184868$19
    implements Runnable
{

	final Audio184868 owner;

    Audio184868$19( Audio184868 audio )
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        // Dialog 3 is removed before the toast appears.
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
