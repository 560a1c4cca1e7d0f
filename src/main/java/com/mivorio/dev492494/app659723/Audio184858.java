/*
 * Configures TrackListActivity for one playlist screen and supplies the per-item callbacks it
 * works through. Each factory override builds a new callback bound to this activity and, except
 * for the failure one, to a single AudioItem. A metadata result goes straight to showTrackInfo,
 * and an ERROR_BAD_STATUS or ERROR_CONNECTION error leaves its URL in lastBadUrl for
 * getLastBadUrl. The lookup, no-info and failure callbacks all remove dialog 3 first. The first
 * two then fill the details fields, push them through updateTrackInfoViews and open dialog 2,
 * while the failure one only shows a toast.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184858/playlist_0 through Audio184858_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184858 extends TrackListActivity {
    /** The stream whose metadata fetch last failed (MetadataListener). */
    String lastBadUrl;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /** Set by TrackDetailsListener and NoInfoCallback as dialog 2 opens. */
    boolean showDetails;

    /**
     * Hands TrackListActivity this screen's title, manager class, action prefix, playlist file
     * name, asset playlist path and four track arrays.
     */
    public Audio184858() {
        super(R.string.Audio184858_activity_title, Audio184858_PlaylistManager.class,
                Audio184858_PlaylistManager.getActionPrefix(),
                "Audio184858_playlist.json", "Audio184858/playlist_0",
                R.array.Audio184858_track_files, R.array.Audio184858_track_titles,
                R.array.Audio184858_track_descriptions, R.array.Audio184858_track_types);
        // Assigned after super() returns, so it replaces whatever the superclass constructor left;
        // this screen fills a genre where Audio184859 fills a year.
        thirdHeadingRes = R.string.track_info_genre;
    }

    @Override
    Playlist getManagerPlaylist() {
        // Both playlist accessors go through static methods of Audio184858_PlaylistManager, so the
        // playlist is held there rather than in this activity.
        return Audio184858_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184858_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        // A new listener per call keeps each fetch tied to the item it was started for, even when
        // fetches overlap.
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
        // Null until MetadataListener.onError sees ERROR_BAD_STATUS or ERROR_CONNECTION; after
        // that it holds the latest such URL, as nothing here resets it.
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        // Passes the six details fields in a fixed order; the two display callbacks assign all six
        // before calling here.
        setTrackInfo(detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsDescription);
    }

    // Tag reader result listener:
    // called when a read has been completed and
    // provides the output from the operation
    static final class MetadataListener implements MetadataFetchTask.ResultListener {
        final AudioItem item;
        final Audio184858 audio;

        /**
         * The item is kept so the result is handed back with the track it was read for.
         */
        MetadataListener(Audio184858 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(ItemResult result) {
            // Every completed read is passed on; only errors are filtered.
            this.audio.showTrackInfo(this.item, result);
        }

        /**
         * Example: onError(url, ERROR_CONNECTION) stores url, while any other code returns with
         * lastBadUrl unchanged.
         */
        @Override
        public final void onError(String url, int code) {
            // Only these two error codes record the failing URL
            if (code == MetadataFetchTask.ERROR_BAD_STATUS ||
                code == MetadataFetchTask.ERROR_CONNECTION)
                this.audio.lastBadUrl = url;
        }
    }

    // Callback for when the track info lookup has returned
    static final class TrackDetailsListener implements TrackInfoListener {
        final AudioItem item;
        final Audio184858 audio;

        TrackDetailsListener(Audio184858 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackDetails td) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            this.audio.removeDialog(3);

            this.audio.clearTrackInfoState();

            // The title comes from the item even when td is non-null; td supplies only artist,
            // album and genre.
            this.audio.detailsTitle = this.item.title;
            // A null lookup still opens the details, with empty artist, album and genre.
            if (td != null) {
                this.audio.detailsArtist = td.artist;
                this.audio.detailsAlbum = td.album;
                this.audio.detailsGenre = td.genre;
            } else {
                this.audio.detailsArtist = "";
                this.audio.detailsAlbum = "";
                this.audio.detailsGenre = "";
            }
            // The comment is always blank on this path.
            this.audio.detailsComment = "";
            this.audio.detailsDescription = this.item.description;

            // Views are refreshed before prepareTrackInfoDialog and showDialog(2), so the new
            // values are already in place when the dialog is requested.
            this.audio.updateTrackInfoViews();

            this.audio.showDetails = true;

            // Here prepareTrackInfoDialog runs after the fields are set; NoInfoCallback calls it
            // before assigning them.
            this.audio.prepareTrackInfoDialog();

            // Show the dialog with the details just fetched
            this.audio.showDialog(2);
        }
    }

    // Shows the details dialog without any looked-up track info
    static final class NoInfoCallback implements Runnable {
        final AudioItem item;
        final Audio184858 audio;

        NoInfoCallback(Audio184858 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);

            this.audio.clearTrackInfoState();

            // Every looked-up field stays empty; only the title and description come from the item.
            this.audio.prepareTrackInfoDialog();

            this.audio.detailsTitle = this.item.title;
            this.audio.detailsArtist = "";
            this.audio.detailsAlbum = "";
            this.audio.detailsGenre = "";
            this.audio.detailsComment = "";
            this.audio.detailsDescription = this.item.description;

            this.audio.updateTrackInfoViews();

            this.audio.showDetails = true;
            // The end state matches the lookup callback, but with no track info.
            this.audio.showDialog(2);
        }
    }

    /**
     * Holds no item, since this path writes no details field and leaves showDetails as it was.
     */
    static final class FailureCallback implements Runnable {
        final Audio184858 audio;

        FailureCallback(Audio184858 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the failure message is shown.
            this.audio.removeDialog(3);

            Toast.makeText(
                this.audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
