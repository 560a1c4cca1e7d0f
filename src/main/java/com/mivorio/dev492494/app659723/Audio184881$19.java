package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184881$19
  implements Runnable
{

    Audio184881$19(Audio184881 audio184881)
    {
        activity = audio184881;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio184881 activity;
}
