/*
 * Configures TrackListActivity for this playlist screen and supplies the callbacks it uses for
 * each track. The factory overrides create new callbacks holding this activity and, except for the
 * failure one, one AudioItem. Metadata results pass straight to showTrackInfo, and onError may
 * store a URL that getLastBadUrl hands back. The lookup and no-info callbacks remove dialog 3,
 * fill the track fields, set showingTrackInfo and open dialog 2. The failure callback removes
 * dialog 3 and shows only a toast.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184866/playlist_5 through Audio184866_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184866 extends TrackListActivity {
    /** The stream whose metadata fetch last failed (MetadataListener). */
    String lastBadUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /** Set by TrackDetailsListener and NoInfoCallback as dialog 2 opens. */
    boolean showingTrackInfo;

    /**
     * Hands TrackListActivity the title, manager class, action prefix, playlist file name, asset
     * playlist path and track arrays; no heading field is replaced.
     */
    public Audio184866() {
        super(R.string.Audio184866_activity_title, Audio184866_PlaylistManager.class,
                Audio184866_PlaylistManager.getActionPrefix(),
                "Audio184866_playlist.json", "Audio184866/playlist_5",
                R.array.Audio184866_track_files, R.array.Audio184866_track_titles,
                R.array.Audio184866_track_descriptions, R.array.Audio184866_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads and writes both use static methods of Audio184866_PlaylistManager, so the playlist
        // is kept there rather than in this activity.
        return Audio184866_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184866_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        // A listener made per call keeps each result paired with the item it was fetched for, even
        // when fetches overlap.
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
        // Null until MetadataListener.onError sees one of its two codes; the latest matching URL
        // replaces any earlier one.
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        // trackYear is passed fourth and trackShoutcast fifth; both display callbacks set
        // trackShoutcast to an empty string.
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    /**
     * Download callbacks for a single audio item; a result is passed back to the owning Audio184866.
     */
    static final class MetadataListener implements MetadataFetchTask.ResultListener {
        final Audio184866 activity;
        final AudioItem item;

        MetadataListener(Audio184866 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(ItemResult result) {
            activity.showTrackInfo(this.item, result);
        }

        /**
         * Example: onError(url, ERROR_BAD_STATUS) sets lastBadUrl to url, while onError(url, any
         * other code) does nothing.
         */
        @Override
        public final void onError(String url, int code) {
            // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION record the URL; any other code leaves lastBadUrl
            // unchanged.
            if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION)
                activity.lastBadUrl = url;
        }
    }

    /**
     * Fills the track fields for one item from the looked-up info, then removes dialog 3 and shows
     * dialog 2.
     */
    static final class TrackDetailsListener implements TrackInfoListener {
        final Audio184866 activity;
        final AudioItem item;

        TrackDetailsListener(Audio184866 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackDetails trackInfo) {
            // Dialog 3 is removed before clearTrackInfoState and before any track field is
            // written.
            activity.removeDialog(3);
            activity.clearTrackInfoState();
            activity.trackTitle = this.item.title;
            // Example: a null trackInfo for an item titled "Intro" leaves trackTitle as "Intro"
            // and artist, album and year as empty strings.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackShoutcast = "";
            // The description always comes from the item, never from trackInfo.
            activity.trackDescription = this.item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            // prepareTrackInfoDialog follows the field writes and the flag here; NoInfoCallback
            // calls it before writing the fields.
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Same display as the track-info listener but with no lookup. Every looked-up field is blanked;
     * only the item's title and description are shown.
     */
    static final class NoInfoCallback implements Runnable {
        final Audio184866 activity;
        final AudioItem item;

        NoInfoCallback(Audio184866 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.clearTrackInfoState();
            // Called before the fields are assigned, the reverse of TrackDetailsListener's order.
            activity.prepareTrackInfoDialog();
            activity.trackTitle = this.item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = this.item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Failure path: removes dialog 3 and shows a long toast instead of the info dialog.
     */
    static final class FailureCallback implements Runnable {
        /**
         * Holds only the activity, because the failure path writes no track field and leaves
         * showingTrackInfo unchanged.
         */
        final Audio184866 activity;

        FailureCallback(Audio184866 audio) {
            this.activity = audio;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
