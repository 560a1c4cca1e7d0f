/*
 * Configures the shared track list screen for one playlist and shows a track's info in a dialog
 * when its metadata lookup ends. The constructor passes the base its title, manager class, prefix,
 * saved playlist file name, asset path and resource arrays, then relabels the third and sixth
 * headings as genre and path. The playlist itself lives in Audio184880_PlaylistManager's static
 * state through the two manager overrides. The base asks the factories for a listener per item;
 * each writes the six info fields, and updateTrackInfoViews copies them into the views before
 * dialog 2 opens. A failed lookup only removes dialog 3 and shows a toast.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184880/playlist_10 through Audio184880_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184880 extends TrackListActivity {
    /** The stream whose metadata fetch last failed (MetadataListener). */
    String lastBadUrl;
    /**
     * Six values passed in this order to setTrackInfo. Both display paths assign all six on every
     * lookup, so no value from an earlier track lingers.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Set to the item's uri, so the sixth slot, whose heading is track_info_path, shows where the
     * track comes from.
     */
    String infoPath;
    /** Set by TrackDetailsListener and NoInfoCallback as dialog 2 opens. */
    boolean trackInfoShown;

    /**
     * The array order (files, titles, descriptions, types) follows the base constructor's
     * parameters and must stay aligned with them.
     */
    public Audio184880() {
        super(R.string.Audio184880_activity_title, Audio184880_PlaylistManager.class,
                Audio184880_PlaylistManager.getPrefix(),
                "Audio184880_playlist.json", "Audio184880/playlist_10",
                R.array.Audio184880_track_files, R.array.Audio184880_track_titles,
                R.array.Audio184880_track_descriptions, R.array.Audio184880_track_types);
        // The heading overrides are set after super(...) returns, so anything the base constructor
        // itself reads still sees its own defaults; the new labels match the genre and path values
        // in the third and sixth slots.
        thirdHeadingRes = R.string.track_info_genre;
        sixthHeadingRes = R.string.track_info_path;
    }

    /**
     * The playlist lives in the static manager rather than in the activity; setManagerPlaylist
     * below replaces it.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio184880_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184880_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory builds a new listener bound to this activity and the given item, so its results
     * land on this instance's fields.
     */
    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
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

    /**
     * Null until an ERROR_BAD_STATUS or ERROR_CONNECTION report arrives, then the most recent such
     * URL; this class never resets it.
     */
    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    /**
     * Reads the fields at call time, which is why every listener assigns them all first.
     */
    @Override
    void updateTrackInfoViews() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    // listener for the download result
    static final class MetadataListener implements MetadataFetchTask.ResultListener {
        final Audio184880 outer;
        final AudioItem item;

        MetadataListener(Audio184880 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ItemResult result) {
            // Hands the result to showTrackInfo together with the item the listener was created
            // for, which the result itself may not identify.
            this.outer.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only error codes ERROR_BAD_STATUS and ERROR_CONNECTION keep the URL on the outer object; other errors are
            // dropped here.
            if (MetadataFetchTask.ERROR_BAD_STATUS == code || MetadataFetchTask.ERROR_CONNECTION == code) {
                this.outer.lastBadUrl = url;
            }
        }
    }

    // listener for the result of obtaining track info
    static final class TrackDetailsListener implements TrackInfoListener {
        final Audio184880 outer;
        final AudioItem item;

        TrackDetailsListener(Audio184880 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackDetails trackInfo) {
            // Removes dialog 3 before the info fields are filled and dialog 2 is shown.
            outer.removeDialog(3);
            // The fields are assigned after clearTrackInfoState, so that call cannot undo the
            // values set below.
            this.outer.clearTrackInfoState();
            this.outer.infoTitle = this.item.title;
            // A null result still opens the dialog, with empty artist, album and genre. The comment is
            // always empty.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment slot is cleared even when a TrackDetails is present, since only artist,
            // album and genre are read from it.
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.uri;
            // The views are filled before trackInfoShown is set and prepareTrackInfoDialog runs,
            // so dialog 2 opens on this track's values.
            this.outer.updateTrackInfoViews();
            this.outer.trackInfoShown = true;
            this.outer.prepareTrackInfoDialog();
            this.outer.showDialog(2);
        }
    }

    // shows the track info dialog with only the item's own data
    static final class NoInfoCallback implements Runnable {
        final Audio184880 outer;
        final AudioItem item;

        NoInfoCallback(Audio184880 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same outcome as TrackDetailsListener with null track info: only title and path are set, and
            // dialog 2 is shown.
            outer.removeDialog(3);
            this.outer.clearTrackInfoState();
            // Here prepareTrackInfoDialog runs before the fields are assigned, the reverse of
            // TrackDetailsListener's order.
            this.outer.prepareTrackInfoDialog();
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.uri;
            this.outer.updateTrackInfoViews();
            this.outer.trackInfoShown = true;
            this.outer.showDialog(2);
        }
    }

    // shown when the track info could not be obtained
    static final class FailureCallback implements Runnable {
        /**
         * Holds only the activity: a failed lookup changes no field and leaves trackInfoShown as
         * it was.
         */
        final Audio184880 outer;

        FailureCallback(Audio184880 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed first so it does not stay open behind the long toast.
            outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
