/*
 * Configures the shared track list screen for one playlist and supplies the callbacks that turn a
 * metadata lookup into the track info dialog. The constructor hands the base its title, manager
 * class, action prefix, saved playlist file name, asset path and four resource arrays.
 * getManagerPlaylist and setManagerPlaylist keep the current playlist in
 * Audio184879_PlaylistManager's static state. The base asks the factory methods for one listener
 * per item; each listener writes the six trackInfo fields on this activity, and
 * updateTrackInfoViews then copies them into the views. Every outcome removes dialog 3 first:
 * success and the no-info path then open dialog 2, and failure shows a toast.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184879/playlist_9 through Audio184879_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184879 extends TrackListActivity {
    /** The stream whose metadata fetch last failed (MetadataListener). */
    String lastBadUrl;
    /**
     * Six values handed in this order to setTrackInfo. Both display paths set all six on every
     * lookup, so nothing from an earlier track survives into the next dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Both listeners set this to an empty string, so its slot is always blank here.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Set by TrackDetailsListener and NoInfoCallback as dialog 2 opens. */
    boolean showingTrackInfo;

    /**
     * The arrays go in files, titles, descriptions, types order, and the base's parameter order
     * gives them their meaning, so keep that order when swapping resources.
     */
    public Audio184879() {
        super(R.string.Audio184879_activity_title, Audio184879_PlaylistManager.class,
                Audio184879_PlaylistManager.getActionPrefix(),
                "Audio184879_playlist.json", "Audio184879/playlist_9",
                R.array.Audio184879_track_files, R.array.Audio184879_track_titles,
                R.array.Audio184879_track_descriptions, R.array.Audio184879_track_types);
    }

    /**
     * The playlist lives in the static manager rather than in the activity, so it stays there
     * beyond this instance; setManagerPlaylist below replaces it.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio184879_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184879_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory returns a new listener holding this activity and the item, so results for that
     * item are written back to this same instance.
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
     * Null until MetadataListener records a bad-status or connection error, then the most recent
     * such URL; nothing in this class clears it.
     */
    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    /**
     * Reads the fields as they are at call time, which is why both listeners fill every field
     * before calling it.
     */
    @Override
    void updateTrackInfoViews() {
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * Receives the outcome of one MetadataFetchTask: a result goes to showTrackInfo together with
     * the item the listener was made for, and an error may record its URL.
     */
    static final class MetadataListener implements MetadataFetchTask.ResultListener {
        final Audio184879 activity;

        MetadataListener(Audio184879 self, final AudioItem audioItem) {
            this.activity = self;
            this.item = audioItem;
        }

        final AudioItem item;

        @Override
        public final void onResult(final ItemResult result) {
            this.activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION store the URL in lastBadUrl. Other codes are ignored.
            if (MetadataFetchTask.ERROR_BAD_STATUS == code ||
                    MetadataFetchTask.ERROR_CONNECTION == code) {
                this.activity.lastBadUrl = url;
            }
        }
    }

    /**
     * Fills the fields from a TrackDetails lookup: title and description always come from the
     * item, and artist, album and year come from the lookup when there is one.
     */
    static final class TrackDetailsListener implements TrackInfoListener {
        final Audio184879 activity;

        TrackDetailsListener(Audio184879 self, final AudioItem item) {
            this.activity = self;
            this.item = item;
        }

        final AudioItem item;

        @Override
        public final void onTrackInfo(final TrackDetails track) {
            // Dialog 3 is removed before dialog 2 is shown. The fields are filled before
            // updateTrackInfoViews so the views show the new track.
            this.activity.removeDialog(3);
            this.activity.clearTrackInfoState();
            this.activity.trackInfoTitle = this.item.title;
            // A null track still opens the dialog, with artist, album and year set to empty
            // strings rather than left null.
            if (track != null) {
                this.activity.trackInfoArtist = track.artist;
                this.activity.trackInfoAlbum = track.album;
                this.activity.trackInfoYear = track.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The views are updated before showingTrackInfo is set and prepareTrackInfoDialog
            // runs, so dialog 2 opens showing this track's values.
            this.activity.updateTrackInfoViews();
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 for an item whose lookup returned no info, using only the item's own title
     * and description.
     */
    static final class NoInfoCallback implements Runnable {
        final Audio184879 activity;

        NoInfoCallback(Audio184879 self, final AudioItem item) {
            this.activity = self;
            this.item = item;
        }

        final AudioItem item;

        /**
         * This is a fallback showing only the item's title and description. Unlike TrackDetailsListener,
         * prepareTrackInfoDialog runs before the fields are set.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.clearTrackInfoState();
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Ends a failed lookup: no field changes, showingTrackInfo is left as it was, and dialog 2 is
     * not opened.
     */
    static final class FailureCallback implements Runnable {
        final Audio184879 activity;

        FailureCallback(Audio184879 self) {
            this.activity = self;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Dialog 3 is dismissed first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
