package com.mivorio.dev492494.app659723;

/**
 * Lists the playlist Audio184860/playlist_2 through Audio184860_PlaylistManager and shows a
 * track's info through Audio184860$16..$19, which fill the fields below.
 */
public class Audio184860 extends TrackListActivity {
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

    public Audio184860() {
        super(R.string.Audio184860_activity_title, Audio184860_PlaylistManager.class,
                Audio184860_PlaylistManager.getActionPrefix(),
                "Audio184860_playlist.json", "Audio184860/playlist_2",
                R.array.Audio184860_track_files, R.array.Audio184860_track_titles,
                R.array.Audio184860_track_descriptions, R.array.Audio184860_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio184860_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio184860_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio184860$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio184860$17(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audio184860$18(this, item);
    }

    @Override
    Runnable newFailureCallback() {
        return new Audio184860$19(this);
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
