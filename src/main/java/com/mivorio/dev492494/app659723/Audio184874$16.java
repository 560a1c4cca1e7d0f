package com.mivorio.dev492494.app659723;

final class Audio184874$16 implements MetadataFetchTask.ResultListener {
	final AudioItem val$a;
	final Audio184874 this$0;

	Audio184874$16(Audio184874 audio184874, AudioItem audioitem) {
		super();
		this$0 = audio184874;
		val$a = audioitem;
	}

	@Override
	public final void onResult(ItemResult itemresult) {
		this$0.showTrackInfo(val$a, itemresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned string in lastBadHtml; other errors are
		// ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
