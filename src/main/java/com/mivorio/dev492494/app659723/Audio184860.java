/*
 * Sets up TrackListActivity for this playlist screen and hands it the callbacks it uses per track.
 * Each factory override returns a new callback that holds this activity and, except for the
 * failure one, a single AudioItem. Metadata results are forwarded to showTrackInfo, and onError
 * may leave a URL that getLastBadUrl returns. The lookup and no-info callbacks remove dialog 3,
 * write the info fields, set trackInfoShowing and open dialog 2; the failure callback removes
 * dialog 3 and shows a toast instead.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184860/playlist_2 through Audio184860_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184860 extends TrackListActivity {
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
     * Gives TrackListActivity this screen's title, manager class, action prefix, playlist file
     * name, asset playlist path and track arrays; no heading field is replaced, and the fourth
     * value shown is a year.
     */
    public Audio184860() {
        super(R.string.Audio184860_activity_title, Audio184860_PlaylistManager.class,
                Audio184860_PlaylistManager.getActionPrefix(),
                "Audio184860_playlist.json", "Audio184860/playlist_2",
                R.array.Audio184860_track_files, R.array.Audio184860_track_titles,
                R.array.Audio184860_track_descriptions, R.array.Audio184860_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Both playlist accessors use static methods of Audio184860_PlaylistManager, which keeps
        // the playlist for this screen.
        return Audio184860_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184860_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        // A listener built per call stays bound to that one item, so each result is paired with
        // the track it was fetched for.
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
        // Null until onError records a URL for ERROR_BAD_STATUS or ERROR_CONNECTION; each later
        // match overwrites it.
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        // Fixed order for setTrackInfo: title, artist, album, year, comment, description.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    /**
     * Carries the item so the result is handed back paired with it.
     */
    static final class MetadataListener implements MetadataFetchTask.ResultListener {
        MetadataListener(final Audio184860 audio, final AudioItem item) {
            this.audio=audio;
            this.item=item;
        }

        /**
         * Example: onError(url, ERROR_CONNECTION) stores url, while any other code returns and
         * lastBadUrl keeps its earlier value.
         */
        @Override
        public final void onError(String url, int code) {
            // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION keep the URL; others are dropped.
            if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION) {
                this.audio.lastBadUrl = url;
            }
        }

        /**
         * Every result is forwarded with the captured item; filtering happens only in onError.
         */
        @Override
        public final void onResult(final ItemResult result) {
            this.audio.showTrackInfo(this.item, result);
        }

        final AudioItem item;
        final Audio184860 audio;
    }

    static final class TrackDetailsListener implements TrackInfoListener {
        final Audio184860 audio;

        TrackDetailsListener(Audio184860 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackDetails trackInfo) {
            // Dialog 3 is removed before clearTrackInfoState and before any info field is written.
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
            // The comment is blanked on every lookup, since trackInfo is not read for one.
            this.audio.infoComment = "";
            this.audio.infoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.trackInfoShowing = true;
            // Here prepareTrackInfoDialog follows the field writes and the flag; NoInfoCallback
            // calls it before writing the fields.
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
        final Audio184860 audio;

        NoInfoCallback(final com.mivorio.dev492494.app659723.Audio184860 audio, final AudioItem item) {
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
     * Holds only the activity, because this path writes no info field and leaves trackInfoShowing
     * unchanged.
     */
    static final class FailureCallback implements Runnable {
        FailureCallback(final Audio184860 audio) {
            this.audio=audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // Only a long toast is shown here; dialog 2 is not opened.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio184860 audio;
    }
}
