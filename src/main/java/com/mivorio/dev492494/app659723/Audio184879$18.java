package com.mivorio.dev492494.app659723;

final class Audio184879$18 implements Runnable {
	final Audio184879 activity;

	Audio184879$18(Audio184879 self, final AudioItem item) {
		this.activity = self;
		this.item = item;
	}

	final AudioItem item;

	/**
	 * This is a fallback showing only the item's title and description. Unlike $17,
	 * prepareTrackInfoDialog runs before the fields are set.
	 */
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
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
