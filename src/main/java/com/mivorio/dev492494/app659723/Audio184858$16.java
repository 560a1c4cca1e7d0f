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
	public final void onResult(ItemResult tags)
	{
		// Every completed read is passed on; only errors are filtered.
		this.audio.showTrackInfo(this.item, tags);
	}

	@Override
	public final void onError(String path, int errno)
	{
		// Only these two error codes record the failing path
		if (errno == -3 ||
			errno == -1)
			this.audio.failedReadPath = path;
	}
}
