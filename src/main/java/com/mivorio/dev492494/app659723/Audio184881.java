/*
 * Configures the shared track list screen for one playlist and turns metadata lookups into a track
 * info dialog. The constructor gives the base its title, manager class, prefix, saved playlist
 * file name, asset path and resource arrays, and relabels the sixth heading as a URL. The current
 * playlist is kept in Audio184881_PlaylistManager's static state through the two manager
 * overrides. The base requests one listener per item from the factories; the success and no-info
 * listeners write the six track fields and call updateTrackInfoViews before opening dialog 2,
 * while the failure callback only removes dialog 3 and shows a toast.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184881/playlist_11 through Audio184881_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184881 extends TrackListActivity {
    /** The stream whose metadata fetch last failed (MetadataListener). */
    String lastBadUrl;
    /**
     * Six values passed in this order to setTrackInfo; both display paths assign all six on every
     * lookup, so a previous track's values never remain.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    /**
     * Always taken from the item's uri, which is why the sixth heading is overridden to
     * track_info_url.
     */
    String trackUrl;
    /** Set by TrackDetailsListener and NoInfoCallback as dialog 2 opens. */
    boolean showingTrackInfo;

    /**
     * Arrays go in files, titles, descriptions, types order, matching the base constructor's
     * parameters.
     */
    public Audio184881() {
        super(R.string.Audio184881_activity_title, Audio184881_PlaylistManager.class,
                Audio184881_PlaylistManager.getPrefix(),
                "Audio184881_playlist.json", "Audio184881/playlist_11",
                R.array.Audio184881_track_files, R.array.Audio184881_track_titles,
                R.array.Audio184881_track_descriptions, R.array.Audio184881_track_types);
        // Assigned after super(...) returns, so the base constructor itself still sees its default
        // for this heading.
        sixthHeadingRes = R.string.track_info_url;
    }

    /**
     * The playlist is held by the static manager, not the activity; setManagerPlaylist below
     * replaces it.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio184881_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184881_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory returns a new listener tied to this activity and the given item, so its results
     * are written back here.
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
     * Null until a bad-status or connection error is reported, then the last such URL; nothing in
     * this class clears it.
     */
    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    /**
     * Reads the fields at call time, so every listener assigns them all before calling it.
     */
    @Override
    void updateTrackInfoViews() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }

    /**
     * Forwards a track info result for one item to the activity.
     */
    static final class MetadataListener implements MetadataFetchTask.ResultListener {

        MetadataListener(Audio184881 audio184881, AudioItem audioitem) {
            activity = audio184881;
            item = audioitem;
        }

        @Override
        public final void onResult(ItemResult result) {
            // Passes the result on together with the item this listener was made for.
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION store the URL. Other error codes are ignored.
            if(code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION)
                activity.lastBadUrl = url;
        }

        /**
         * Fields are declared below the methods, but Java assigns them in the constructor before
         * any method can run.
         */
        final Audio184881 activity;
        final AudioItem item;
    }

    static final class TrackDetailsListener implements TrackInfoListener {

        TrackDetailsListener(Audio184881 audio184881, AudioItem audioitem) {
            activity = audio184881;
            item = audioitem;
        }

        /**
         * Closes dialog 3 and fills the track fields. A null trackinfo leaves artist, album and year
         * as empty strings. Then dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackDetails trackinfo) {
            activity.removeDialog(3);
            activity.clearTrackInfoState();
            // Assigned after clearTrackInfoState, so that call cannot undo the values set here.
            activity.trackTitle = item.title;
            if(trackinfo != null) {
                activity.trackArtist = trackinfo.artist;
                activity.trackAlbum = trackinfo.album;
                activity.trackYear = trackinfo.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // The comment is always cleared, and the URL always comes from the item.
            activity.trackComment = "";
            activity.trackUrl = item.uri;
            // The views are filled before showingTrackInfo is set and prepareTrackInfoDialog runs,
            // so dialog 2 opens on this track's values.
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }

        final Audio184881 activity;
        final AudioItem item;
    }

    static final class NoInfoCallback implements Runnable {

        NoInfoCallback(Audio184881 audio184881, AudioItem audioitem) {
            activity = audio184881;
            item = audioitem;
        }

        /**
         * Used when no track info is available. Every field is blank except the title and URL, which
         * come from the item. prepareTrackInfoDialog runs before the fields are set.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.clearTrackInfoState();
            activity.prepareTrackInfoDialog();
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackComment = "";
            activity.trackUrl = item.uri;
            // Fields are complete before the views are refreshed and dialog 2 is shown.
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio184881 activity;
        final AudioItem item;
    }

    static final class FailureCallback implements Runnable {

        FailureCallback(Audio184881 audio184881) {
            activity = audio184881;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed and a toast shown; no track field or showingTrackInfo
            // changes on failure.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio184881 activity;
    }
}
