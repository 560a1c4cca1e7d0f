package com.mivorio.dev492494.app659723;

/**
 * Same display as the track-info listener but with no lookup. Every looked-up field is blanked;
 * only the item's title and description are shown.
 */
final class Audio184866$18 implements Runnable {
    final Audio184866 this$0;
    final AudioItem val$item;

    Audio184866$18(Audio184866 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = this.val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = this.val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
