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
        Audio184866.access$5300(this$0);
        Audio184866.access$5500(this$0);
        this$0.trackTitle = this.val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = this.val$item.description;
        Audio184866.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
