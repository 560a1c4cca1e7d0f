package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184879/playlist_9 through Audio184879_PlaylistManager and shows a
 * track's info through Audio184879$16..$19, which fill the fields below.
 */
public class Audio184879 extends TrackListActivity {
    /** The stream whose metadata fetch last failed ($16). */
    String lastBadUrl;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Set by $17 and $18 as dialog 2 opens. */
    boolean showingTrackInfo;

    public Audio184879() {
        super(R.string.Audio184879_activity_title, Audio184879_PlaylistManager.class,
                Audio184879_PlaylistManager.getActionPrefix(),
                "Audio184879_playlist.json", "Audio184879/playlist_9",
                R.array.Audio184879_track_files, R.array.Audio184879_track_titles,
                R.array.Audio184879_track_descriptions, R.array.Audio184879_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184879_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184879_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184879$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184879$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184879$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184879$19(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription);
    }
}
