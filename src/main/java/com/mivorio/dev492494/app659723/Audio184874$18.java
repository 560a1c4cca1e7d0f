/*
 * Shows dialog 2 for the item with only its title and description, blanking the other fields;
 * unlike the details listener, it calls prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev492494.app659723;

final class Audio184874$18 implements Runnable {
	final AudioItem item;
	final Audio184874 activity;

	Audio184874$18(Audio184874 audio184874, AudioItem audioitem) {
		super();
		activity = audio184874;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
