package com.mivorio.dev492494.app659723;

final class Audio184874$18 implements Runnable {
	final AudioItem val$a;
	final Audio184874 this$0;

	Audio184874$18(Audio184874 audio184874, AudioItem audioitem) {
		super();
		this$0 = audio184874;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
