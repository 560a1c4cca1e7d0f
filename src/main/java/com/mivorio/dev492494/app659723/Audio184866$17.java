package com.mivorio.dev492494.app659723;

/**
 * Fills the track fields for one item from the looked-up info, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio184866$17 implements TrackInfoListener {
    final Audio184866 this$0;
    final AudioItem val$item;

    Audio184866$17(Audio184866 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        // The description always comes from the item, never from trackInfo.
        this$0.trackDescription = this.val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
