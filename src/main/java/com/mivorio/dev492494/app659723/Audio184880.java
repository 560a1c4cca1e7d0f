package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184880/playlist_10 through Audio184880_PlaylistManager and shows a
 * track's info through Audio184880$16..$19, which fill the fields below.
 */
public class Audio184880 extends TrackListActivity {
    /** The stream whose metadata fetch last failed ($16). */
    String lastBadUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** Set by $17 and $18 as dialog 2 opens. */
    boolean trackInfoShown;

    public Audio184880() {
        super(R.string.Audio184880_activity_title, Audio184880_PlaylistManager.class,
                Audio184880_PlaylistManager.getPrefix(),
                "Audio184880_playlist.json", "Audio184880/playlist_10",
                R.array.Audio184880_track_files, R.array.Audio184880_track_titles,
                R.array.Audio184880_track_descriptions, R.array.Audio184880_track_types);
        thirdHeadingRes = R.string.track_info_genre;
        sixthHeadingRes = R.string.track_info_path;
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184880_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184880_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184880$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184880$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184880$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184880$19(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }
}
