package com.mivorio.dev492494.app659723;

/**
 * Passes the fetched result for the captured item to Audio184868.showTrackInfo.
 */
final class Audio184868$16 implements MetadataFetchTask.ResultListener
{
	final Audio184868 owner;
	final AudioItem item;

    Audio184868$16( Audio184868 audio, AudioItem ai )
    {
        owner = audio;
        item = ai;
    }

    @Override
    public final void onResult( ItemResult itemresult )
    {
        owner.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError( String url, int code )
    {
        // Only status codes ERROR_BAD_STATUS and ERROR_CONNECTION keep their URL; all other codes are ignored.
        if ( code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION )
            owner.lastBadUrl = url;
    }
}
