package com.mivorio.dev492494.app659723;

final class Audio184879$17 implements TrackInfoListener {
	final Audio184879 activity;

	Audio184879$17(Audio184879 self, final AudioItem item) {
		this.activity = self;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackDetails track) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are filled before
		// updateTrackInfoViews so the views show the new track.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		if (track != null) {
			this.activity.trackInfoArtist = track.artist;
			this.activity.trackInfoAlbum = track.album;
			this.activity.trackInfoYear = track.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
