package com.mivorio.dev492494.app659723;

final class Audio184879$16 implements MetadataFetchTask.ResultListener {
	final Audio184879 this$0;

	Audio184879$16(Audio184879 self, final AudioItem audioItem) {
		this.this$0 = self;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onResult(final ItemResult result) {
		this.this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
		if (-3 == code ||
				-1 == code) {
			this.this$0.lastBadHtml = message;
		}
	}
}
