/*
 * Configures TrackListActivity for this screen and supplies its per-item callbacks. The factory
 * overrides return new callbacks that hold this activity and, except for the failure one, one
 * AudioItem. Metadata results go to showTrackInfo, and an ERROR_BAD_STATUS or ERROR_CONNECTION
 * error leaves its URL for getLastBadUrl. The lookup and no-info callbacks remove dialog 3, write
 * the info fields, set showingTrackInfo and open dialog 2, while the failure callback removes
 * dialog 3 and shows a toast. Unlike the other screens, the last field shown is the item's uri
 * rather than its description.
 */
package com.mivorio.dev492494.app659723;

import android.widget.Toast;

/**
 * Lists the playlist Audio184868/playlist_6 through Audio184868_PlaylistManager and shows a
 * track's info through the nested listeners, which fill the fields below.
 */
public class Audio184868 extends TrackListActivity {
    /** The stream whose metadata fetch last failed (MetadataListener). */
    String lastBadUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /** Set by TrackDetailsListener and NoInfoCallback as dialog 2 opens. */
    boolean showingTrackInfo;

    public Audio184868() {
        // Gives TrackListActivity this screen's title, manager class, action prefix, playlist file
        // name, asset playlist path and track arrays.
        super(R.string.Audio184868_activity_title, Audio184868_PlaylistManager.class,
                Audio184868_PlaylistManager.getActionPrefix(),
                "Audio184868_playlist.json", "Audio184868/playlist_6",
                R.array.Audio184868_track_files, R.array.Audio184868_track_titles,
                R.array.Audio184868_track_descriptions, R.array.Audio184868_track_types);
        // Both headings are replaced after super() returns; this screen shows a genre and the
        // item's uri where Audio184866 shows a year and a description.
        thirdHeadingRes = R.string.track_info_genre;
        sixthHeadingRes = R.string.track_info_url;
    }

    @Override
    Playlist getManagerPlaylist() {
        // Uses the manager's loaded-playlist accessors, not the getCurrentPlaylist pair the other
        // screens call.
        return Audio184868_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184868_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        // A fresh listener per call keeps each result paired with its own item.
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
        // Null until onError records a URL for one of the two matching codes; the latest match
        // wins.
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        // infoUrl is passed last, where the other screens pass a description.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    /**
     * Passes the fetched result for the captured item to Audio184868.showTrackInfo.
     */
    static final class MetadataListener implements MetadataFetchTask.ResultListener {
        final Audio184868 owner;
        final AudioItem item;

        MetadataListener( Audio184868 audio, AudioItem item ) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onResult( ItemResult itemresult ) {
            owner.showTrackInfo(item, itemresult);
        }

        /**
         * Example: onError(url, ERROR_CONNECTION) sets lastBadUrl to url, while any other code
         * leaves the earlier value in place.
         */
        @Override
        public final void onError( String url, int code ) {
            // Only status codes ERROR_BAD_STATUS and ERROR_CONNECTION keep their URL; all other codes are ignored.
            if ( code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION )
                owner.lastBadUrl = url;
        }
    }

    static final class TrackDetailsListener implements TrackInfoListener {
        final Audio184868 owner;

        final AudioItem item;

        TrackDetailsListener( Audio184868 audio, AudioItem item ) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo( TrackDetails trackdetails ) {
            // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
            owner.removeDialog( 3 );
            // Runs before any info field is written, in both display callbacks.
            owner.clearTrackInfoState();
            owner.infoTitle = item.title;
            // With no details, artist, album and genre are blanked so values from an earlier item are
            // not shown.
            if ( trackdetails != null ) {
                owner.infoArtist = trackdetails.artist;
                owner.infoAlbum = trackdetails.album;
                owner.infoGenre = trackdetails.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            // infoUrl takes item.uri, not a TrackDetails value, so a null trackdetails still shows
            // the item's uri.
            owner.infoUrl = item.uri;
            owner.updateTrackInfoViews();
            // The flag is set before prepareTrackInfoDialog here, while NoInfoCallback calls it first.
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog( 2 );
        }
    }

    static final class NoInfoCallback implements Runnable {

        final Audio184868 owner;

        final AudioItem item;

        NoInfoCallback( Audio184868 audio, AudioItem item ) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback with no track details: only title and url come from the item, and every other
            // field is blanked before dialog 2 opens.
            owner.removeDialog( 3 );
            owner.clearTrackInfoState();
            owner.prepareTrackInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoUrl = item.uri;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog( 2 );
        }
    }

    /**
     * Keeps only the owner, since this path writes no info field and leaves showingTrackInfo as it
     * was.
     */
    static final class FailureCallback implements Runnable {

        final Audio184868 owner;

        FailureCallback( Audio184868 audio ) {
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog( 3 );
            // Dialog 3 is removed before the toast appears.
            Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
    }
}
