package com.mivorio.dev492494.app659723;

final class Audio184879$16 implements MetadataFetchTask.ResultListener {
	final Audio184879 activity;

	Audio184879$16(Audio184879 self, final AudioItem audioItem) {
		this.activity = self;
		this.item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onResult(final ItemResult result) {
		this.activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes ERROR_BAD_STATUS and ERROR_CONNECTION store the URL in lastBadUrl. Other codes are ignored.
		if (MetadataFetchTask.ERROR_BAD_STATUS == code ||
				MetadataFetchTask.ERROR_CONNECTION == code) {
			this.activity.lastBadUrl = url;
		}
	}
}
