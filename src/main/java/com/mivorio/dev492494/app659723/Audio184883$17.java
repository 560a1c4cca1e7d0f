/*
 * Fills the activity's track-info fields from the item's title and description and the given
 * details, refreshes the views, marks track info as showing and opens dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev492494.app659723;

final class Audio184883$17 implements TrackInfoListener {
    final Audio184883 activity;
    final AudioItem item;

    Audio184883$17(Audio184883 audio184883, AudioItem audioItem) {
        this.activity = audio184883;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left null.
        if (null != trackInfo) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Called only after the fields and views are set, unlike the Runnable in Audio184883$18,
        // which calls it first.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
