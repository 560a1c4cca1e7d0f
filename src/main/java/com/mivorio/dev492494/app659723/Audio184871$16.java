package com.mivorio.dev492494.app659723;

final class Audio184871$16 implements MetadataFetchTask.ResultListener
{
	final Audio184871 activity;
	final AudioItem item;

	Audio184871$16(Audio184871 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result)
	{
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two codes keep the URL on the activity. Other codes are ignored.
		if ((code == MetadataFetchTask.ERROR_BAD_STATUS) || (code == MetadataFetchTask.ERROR_CONNECTION))
			this.activity.lastBadUrl = url;
	}
}
