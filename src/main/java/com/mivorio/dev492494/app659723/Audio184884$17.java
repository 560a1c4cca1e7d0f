/*
 * Fills the owner's track-info fields from the item and the fetched details, using empty strings
 * for artist, album and year when trackInfo is null. It then refreshes the views and shows dialog
 * 2, after first removing dialog 3 and clearing the earlier state.
 */
package com.mivorio.dev492494.app659723;

final class Audio184884$17 implements TrackInfoListener {
	final Audio184884 owner;
	final AudioItem item;

	Audio184884$17(Audio184884 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
