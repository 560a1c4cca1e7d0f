/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

final class Audio184861$19 implements Runnable {
	
	final Audio184861 outer;
	
    Audio184861$19(Audio184861 audio184861)
    {
        outer = audio184861;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
