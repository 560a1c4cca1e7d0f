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
	 * Only results -3 and -1 keep the HTML in lastBadHtml. Other error codes are dropped.
	 */
	@Override
	public final void onError(String badHtml, int result) {
		if (result == -3 || result == -1)
			owner.lastBadHtml = badHtml;
	}
}
