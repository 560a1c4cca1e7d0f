package com.mivorio.dev492494.app659723;

/**
 * Fills the track fields for one item from the looked-up info, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio184866$17 implements TrackInfoListener {
    final Audio184866 activity;
    final AudioItem item;

    Audio184866$17(Audio184866 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        // The description always comes from the item, never from trackInfo.
        activity.trackDescription = this.item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
