package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184881/playlist_11 through Audio184881_PlaylistManager and shows a
 * track's info through Audio184881$16..$19, which fill the fields below.
 */
public class Audio184881 extends TrackListActivity {
    /** The stream whose metadata fetch last failed ($16). */
    String lastBadUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /** Set by $17 and $18 as dialog 2 opens. */
    boolean showingTrackInfo;

    public Audio184881() {
        super(R.string.Audio184881_activity_title, Audio184881_PlaylistManager.class,
                Audio184881_PlaylistManager.getPrefix(),
                "Audio184881_playlist.json", "Audio184881/playlist_11",
                R.array.Audio184881_track_files, R.array.Audio184881_track_titles,
                R.array.Audio184881_track_descriptions, R.array.Audio184881_track_types);
        sixthHeadingRes = R.string.track_info_url;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184881_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184881_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184881$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184881$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184881$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184881$19(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl);
    }
}
