package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184859/playlist_1 through Audio184859_PlaylistManager and shows a
 * track's info through Audio184859$16..$19, which fill the fields below.
 */
public class Audio184859 extends TrackListActivity {
    /** The stream whose metadata fetch last failed ($16). */
    String lastBadUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /** Set by $17 and $18 as dialog 2 opens. */
    boolean trackInfoShowing;

    public Audio184859() {
        super(R.string.Audio184859_activity_title, Audio184859_PlaylistManager.class,
                Audio184859_PlaylistManager.getActionPrefix(),
                "Audio184859_playlist.json", "Audio184859/playlist_1",
                R.array.Audio184859_track_files, R.array.Audio184859_track_titles,
                R.array.Audio184859_track_descriptions, R.array.Audio184859_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184859_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184859_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184859$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184859$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184859$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184859$19(this);
    }

    @Override
    String getLastBadUrl() {
        return lastBadUrl;
    }

    @Override
    void updateTrackInfoViews() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
