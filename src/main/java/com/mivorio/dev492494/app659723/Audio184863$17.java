/*
 * Receives fetched track details for one item and shows them in the owner's track-info dialog,
 * clearing the old state first and using empty strings when no details came.
 */
package com.mivorio.dev492494.app659723;

  final class Audio184863$17 implements TrackInfoListener {
    final Audio184863 owner;
    final AudioItem item;

    Audio184863$17(Audio184863 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackDetails details) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // Title and description always come from the item; only artist, album and year depend on
        // the details.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
