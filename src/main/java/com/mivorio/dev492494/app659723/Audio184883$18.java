/*
 * Opens the track-info dialog for the item with no fetched details: dialog 3 is removed, title and
 * description come from the item, and artist, album, year and shoutcast are empty strings.
 */
package com.mivorio.dev492494.app659723;

final class Audio184883$18 implements Runnable {
    final Audio184883 activity;
    final AudioItem item;

    Audio184883$18(Audio184883 audio184883, AudioItem audioItem) {
        this.activity = audio184883;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        // Runs before any field is set, so the dialog is prepared while the fields are still in
        // their cleared state.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
