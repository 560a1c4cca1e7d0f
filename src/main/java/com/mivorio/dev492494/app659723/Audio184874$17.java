package com.mivorio.dev492494.app659723;

final class Audio184874$17 implements TrackInfoListener {
	final AudioItem val$a;
	final Audio184874 this$0;

	Audio184874$17(Audio184874 audio184874, AudioItem audioitem) {
		super();
		this$0 = audio184874;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackdetails) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = val$a.title;
		// Without details, artist, album and year are cleared so values from a previously shown
		// item do not remain.
		if (trackdetails != null) {
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		// All fields are set before the dialog is shown, so it displays this item's text.
		this$0.showDialog(2);
	}
}
