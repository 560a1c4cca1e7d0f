package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184866/playlist_5 through Audio184866_PlaylistManager and shows a
 * track's info through Audio184866$16..$19, which fill the fields below.
 */
public class Audio184866 extends TrackListActivity {
    /** The stream whose metadata fetch last failed ($16). */
    String lastBadUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /** Set by $17 and $18 as dialog 2 opens. */
    boolean showingTrackInfo;

    public Audio184866() {
        super(R.string.Audio184866_activity_title, Audio184866_PlaylistManager.class,
                Audio184866_PlaylistManager.getActionPrefix(),
                "Audio184866_playlist.json", "Audio184866/playlist_5",
                R.array.Audio184866_track_files, R.array.Audio184866_track_titles,
                R.array.Audio184866_track_descriptions, R.array.Audio184866_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184866_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184866_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184866$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184866$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184866$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184866$19(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }
}
