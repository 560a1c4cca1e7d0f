/*
 * Shows the track-info dialog with only the item's title and description, blanking the other
 * fields. It first removes dialog 3 and clears the earlier state.
 */
package com.mivorio.dev492494.app659723;

final class Audio184884$18 implements Runnable {
	final Audio184884 owner;
	final AudioItem item;

	Audio184884$18(Audio184884 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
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
