/*
 * Fills the activity's track-info fields from the returned TrackDetails, using empty strings for
 * artist, album and year when none came back, then refreshes the views and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev492494.app659723;

final class Audio184874$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio184874 activity;

	Audio184874$17(Audio184874 audio184874, AudioItem audioitem) {
		super();
		activity = audio184874;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackdetails) {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (trackdetails != null) {
			activity.trackInfoArtist = trackdetails.artist;
			activity.trackInfoAlbum = trackdetails.album;
			activity.trackInfoYear = trackdetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared whether or not details arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
