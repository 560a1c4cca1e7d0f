/*
 * Static read access to the player settings stored in the default shared preferences.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
public final class PodcastPreferences {
    static final String KEY_STREAM_TYPE = "StreamType";

    private PodcastPreferences() {
    }

    /** How the player takes remote tracks; {@link StreamType#STREAM} unless set. */
    public static StreamType getStreamType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text names no StreamType constant.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
