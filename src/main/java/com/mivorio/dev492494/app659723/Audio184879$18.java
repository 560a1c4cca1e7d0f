package com.mivorio.dev492494.app659723;

final class Audio184879$18 implements Runnable {
	final Audio184879 this$0;

	Audio184879$18(Audio184879 self, final AudioItem item) {
		this.this$0 = self;
		this.item = item;
	}

	final AudioItem item;

	/**
	 * This is a fallback showing only the item's title and description. Unlike $17,
	 * prepareTrackInfoDialog runs before the fields are set.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
