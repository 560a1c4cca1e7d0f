package com.mivorio.dev492494.app659723;

/**
 * Same display as the track-info listener but with no lookup. Every looked-up field is blanked;
 * only the item's title and description are shown.
 */
final class Audio184866$18 implements Runnable {
    final Audio184866 activity;
    final AudioItem item;

    Audio184866$18(Audio184866 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = this.item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = this.item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
