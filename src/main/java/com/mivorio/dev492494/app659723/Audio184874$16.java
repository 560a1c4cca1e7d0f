package com.mivorio.dev492494.app659723;

final class Audio184874$16 implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio184874 activity;

	Audio184874$16(Audio184874 audio184874, AudioItem audioitem) {
		super();
		activity = audio184874;
		item = audioitem;
	}

	@Override
	public final void onResult(ItemResult itemresult) {
		activity.showTrackInfo(item, itemresult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two error codes keep the returned string in lastBadUrl; other errors are
		// ignored.
		if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION)
			activity.lastBadUrl = url;
	}
}
