package com.mivorio.dev492494.app659723;

final class Audio184879$17 implements TrackInfoListener {
	final Audio184879 this$0;

	Audio184879$17(Audio184879 self, final AudioItem item) {
		this.this$0 = self;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackDetails track) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are filled before
		// updateTrackInfoViews so the views show the new track.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.trackInfoTitle = this.item.title;
		if (track != null) {
			this.this$0.trackInfoArtist = track.artist;
			this.this$0.trackInfoAlbum = track.album;
			this.this$0.trackInfoYear = track.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
