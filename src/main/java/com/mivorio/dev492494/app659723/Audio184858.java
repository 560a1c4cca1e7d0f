package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184858/playlist_0 through Audio184858_PlaylistManager and shows a
 * track's info through Audio184858$16..$19, which fill the fields below.
 */
public class Audio184858 extends TrackListActivity {
    /** The stream whose metadata fetch last failed ($16). */
    String lastBadUrl;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /** Set by $17 and $18 as dialog 2 opens. */
    boolean showDetails;

    public Audio184858() {
        super(R.string.Audio184858_activity_title, Audio184858_PlaylistManager.class,
                Audio184858_PlaylistManager.getActionPrefix(),
                "Audio184858_playlist.json", "Audio184858/playlist_0",
                R.array.Audio184858_track_files, R.array.Audio184858_track_titles,
                R.array.Audio184858_track_descriptions, R.array.Audio184858_track_types);
        thirdHeadingRes = R.string.track_info_genre;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184858_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184858_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184858$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184858$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184858$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184858$19(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfo(detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsDescription);
    }
}
