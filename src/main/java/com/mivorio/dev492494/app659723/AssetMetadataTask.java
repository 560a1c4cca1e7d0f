/*
 * Provides the source step of TrackInfoTask.TagTask for tracks packed in the app's assets.
 */
package com.mivorio.dev492494.app659723;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a track stored in the app's assets; the descriptor is closed after. */
public class AssetMetadataTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        try {
            // Offset and length select the asset's bytes within the opened file; the finally block
            // closes the descriptor even when setDataSource throws, and the IOException still
            // reaches the caller.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
