/*
 * Base for background lookups, whose handle the screens keep so they can cancel them. TagTask runs
 * one retriever over its first parameter, copies five tags into a TrackDetails and hands the
 * result to its listener on the main thread. Subclasses supply only setSource, which decides how
 * the retriever opens the track.
 */
package com.mivorio.dev492494.app659723;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/** A lookup of a track's info, run off the main thread; the screens keep one to cancel it. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads a track's tags with MediaMetadataRetriever and tells the listener, null when unreadable. */
    abstract static class TagTask<P> extends TrackInfoTask<P, TrackDetails> {
        private final TrackInfoListener listener;

        TagTask(TrackInfoListener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the track. */
        abstract void setSource(MediaMetadataRetriever retriever, P track) throws IOException;

        @Override
        protected TrackDetails doInBackground(P... tracks) {
            // Each run gets a fresh retriever, released in finally whether the read worked or
            // threw.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is read; a call with no parameters throws out of
                // bounds, which is caught as a RuntimeException and yields null.
                setSource(retriever, tracks[0]);
                TrackDetails details = new TrackDetails();
                details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                return details;
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing is left to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackDetails details) {
            // AsyncTask skips this call once the task is cancelled, so a cancelled lookup never
            // reaches the listener.
            listener.onTrackInfo(details);
        }
    }
}
