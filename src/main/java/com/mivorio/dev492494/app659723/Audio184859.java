/*
 * Sets up TrackListActivity for this playlist screen and supplies the callbacks it uses per track.
 * The factory overrides return new callbacks that hold this activity and, apart from the failure
 * one, one AudioItem. Metadata results are forwarded to showTrackInfo, and onError may record a
 * URL that getLastBadUrl later returns. The lookup and no-info callbacks remove dialog 3, write
 * the info fields, set trackInfoShowing and open dialog 2; the failure callback removes dialog 3
 * and shows a toast instead.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184859/playlist_1 through Audio184859_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184859 extends TrackListActivity {
    /** The stream whose metadata fetch last failed (MetadataListener). */
    String lastBadUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /** Set by TrackDetailsListener and NoInfoCallback as dialog 2 opens. */
    boolean trackInfoShowing;

    /**
     * Passes this screen's title, manager class, action prefix, playlist file name, asset playlist
     * path and track arrays to TrackListActivity; unlike Audio184858 it leaves thirdHeadingRes
     * alone and fills a year rather than a genre.
     */
    public Audio184859() {
        super(R.string.Audio184859_activity_title, Audio184859_PlaylistManager.class,
                Audio184859_PlaylistManager.getActionPrefix(),
                "Audio184859_playlist.json", "Audio184859/playlist_1",
                R.array.Audio184859_track_files, R.array.Audio184859_track_titles,
                R.array.Audio184859_track_descriptions, R.array.Audio184859_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads and writes both go through static methods of Audio184859_PlaylistManager, which
        // holds the playlist for this screen.
        return Audio184859_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184859_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        // Each call builds a listener for that one item, so a late result is still paired with the
        // track it was fetched for.
        return new MetadataListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackDetailsListener(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new NoInfoCallback(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new FailureCallback(this);
    }

    @Override
    String getLastBadUrl() {
        // Stays null until onError records a URL for ERROR_BAD_STATUS or ERROR_CONNECTION; later
        // matches overwrite it.
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        // The six info fields go to setTrackInfo in this order, with infoYear fourth and
        // infoDescription last.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    /**
     * Carries the item so the result is handed back paired with it.
     */
    static final class MetadataListener implements MetadataFetchTask.ResultListener {
        MetadataListener(final Audio184859 audio, final AudioItem item) {
            this.audio=audio;
            this.item=item;
        }

        /**
         * Example: onError(url, ERROR_BAD_STATUS) stores url, while a code outside the two returns
         * without touching lastBadUrl.
         */
        @Override
        public final void onError(String url, int code) {
            // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION keep the URL; others are dropped.
            if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION) {
                this.audio.lastBadUrl = url;
            }
        }

        /**
         * Success is never filtered: every result reaches showTrackInfo together with the captured
         * item.
         */
        @Override
        public final void onResult(final ItemResult result) {
            this.audio.showTrackInfo(this.item, result);
        }

        final AudioItem item;
        final Audio184859 audio;
    }

    static final class TrackDetailsListener implements TrackInfoListener {
        final Audio184859 audio;

        TrackDetailsListener(Audio184859 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackDetails trackInfo) {
            // Dialog 3 goes first, before clearTrackInfoState and before any info field changes.
            this.audio.removeDialog(3);
            this.audio.clearTrackInfoState();
            // Title and description always come from the item, never from the fetched info.
            this.audio.infoTitle = this.item.title;
            // A null result blanks artist, album and year so values from an earlier track never carry
            // over.
            if (trackInfo != null) {
                this.audio.infoArtist = trackInfo.artist;
                this.audio.infoAlbum = trackInfo.album;
                this.audio.infoYear = trackInfo.year;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoYear = "";
            }
            // infoComment is blanked on every lookup; trackInfo is not read for a comment.
            this.audio.infoComment = "";
            this.audio.infoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.trackInfoShowing = true;
            // prepareTrackInfoDialog runs after the fields and flag are set here, whereas
            // NoInfoCallback calls it before filling them.
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(2);
        }

        final AudioItem item;
    }

    /**
     * Fallback with no fetched info: every field but title and description is blanked, so nothing from
     * an earlier track shows.
     */
    static final class NoInfoCallback implements Runnable {
        final Audio184859 audio;

        NoInfoCallback(final com.mivorio.dev492494.app659723.Audio184859 audio, final AudioItem item) {
            this.audio=audio;
            this.item=item;
        }

        final AudioItem item;

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.clearTrackInfoState();
            this.audio.prepareTrackInfoDialog();
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
            this.audio.infoComment = "";
            this.audio.infoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.trackInfoShowing = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Keeps no item: the failure path changes no info field and leaves trackInfoShowing as it was.
     */
    static final class FailureCallback implements Runnable {
        FailureCallback(final Audio184859 audio) {
            this.audio=audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // The long toast takes the place of dialog 2 on this path; no info dialog is opened.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio184859 audio;
    }
}
