package com.mivorio.dev492494.app659723;

final class Audio184884$16 implements MetadataFetchTask.ResultListener {
	final Audio184884 owner;
	final AudioItem item;

	Audio184884$16(Audio184884 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only ERROR_BAD_STATUS and ERROR_CONNECTION keep the URL in lastBadUrl. Other error codes are dropped.
	 */
	@Override
	public final void onError(String url, int code) {
		if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION)
			owner.lastBadUrl = url;
	}
}
