package com.mivorio.dev492494.app659723;

// Tag reader result listener:
// called when a read has been completed and
// provides the output from the operation
final class Audio184858$16 implements MetadataFetchTask.ResultListener
{
	final AudioItem item;
	final Audio184858 audio;
	
	/**
	 * The item is kept so the result is handed back with the track it was read for.
	 */
	Audio184858$16(Audio184858 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result)
	{
		// Every completed read is passed on; only errors are filtered.
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two error codes record the failing URL
		if (code == MetadataFetchTask.ERROR_BAD_STATUS ||
			code == MetadataFetchTask.ERROR_CONNECTION)
			this.audio.lastBadUrl = url;
	}
}
