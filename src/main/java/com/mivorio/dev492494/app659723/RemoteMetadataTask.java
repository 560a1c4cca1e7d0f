/*
 * Gives TrackInfoTask.TagTask a string source. setSource passes the URI to MediaMetadataRetriever
 * together with an empty header map.
 */
package com.mivorio.dev492494.app659723;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a track given by its URI: a file on the device or a URL. */
public class RemoteMetadataTask extends TrackInfoTask.TagTask<String> {

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
