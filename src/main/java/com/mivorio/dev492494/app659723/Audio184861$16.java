package com.mivorio.dev492494.app659723;

// Passes a metadata fetch result to the activity and keeps the URL of a failed stream

final class Audio184861$16 implements MetadataFetchTask.ResultListener {
	
	/**
	 * Holds the activity so the fetch result can be shown on it.
	 */
	final Audio184861 outer;
	final AudioItem item;
    
    Audio184861$16(Audio184861 audio184861, AudioItem audioitem)
    {
        outer = audio184861;
        item = audioitem;
    }
    
    @Override
    public final void onResult(ItemResult result)
    {
    	outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes store url as lastInfoUrl; others leave it unchanged.
        if(code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION)
            outer.lastInfoUrl = url;
    }
}
