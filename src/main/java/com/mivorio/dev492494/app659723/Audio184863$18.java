/*
 * Shows the owner's track-info dialog with only the captured item's title and description, and
 * every other field empty.
 */
package com.mivorio.dev492494.app659723;

  final class Audio184863$18 implements Runnable {
    final Audio184863 owner;

    final AudioItem item;

    Audio184863$18(Audio184863 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        // Unlike the details callback, this prepares the dialog before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
