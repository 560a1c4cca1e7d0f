package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184868/playlist_6 through Audio184868_PlaylistManager and shows a
 * track's info through Audio184868$16..$19, which fill the fields below.
 */
public class Audio184868 extends TrackListActivity {
    /** The stream whose metadata fetch last failed ($16). */
    String lastBadUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /** Set by $17 and $18 as dialog 2 opens. */
    boolean showingTrackInfo;

    public Audio184868() {
        super(R.string.Audio184868_activity_title, Audio184868_PlaylistManager.class,
                Audio184868_PlaylistManager.getActionPrefix(),
                "Audio184868_playlist.json", "Audio184868/playlist_6",
                R.array.Audio184868_track_files, R.array.Audio184868_track_titles,
                R.array.Audio184868_track_descriptions, R.array.Audio184868_track_types);
        thirdHeadingRes = R.string.track_info_genre;
        sixthHeadingRes = R.string.track_info_url;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184868_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184868_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184868$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184868$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184868$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184868$19(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }
}
