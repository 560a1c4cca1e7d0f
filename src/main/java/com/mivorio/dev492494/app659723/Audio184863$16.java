package com.mivorio.dev492494.app659723;

  /**
   * Bound to one item, so each fetch result is handed back with the item it was started for.
   */
  final class Audio184863$16 implements com.mivorio.dev492494.app659723.MetadataFetchTask.ResultListener {
    final Audio184863 owner;
    final AudioItem item;
    
    Audio184863$16(Audio184863 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void onResult(ItemResult itemResult) {
        owner.showTrackInfo(item, itemResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Keeps the URL for these two error codes.
        if ((code == MetadataFetchTask.ERROR_BAD_STATUS) || (code == MetadataFetchTask.ERROR_CONNECTION)) {
            // Only the latest such URL is kept; each one overwrites the last.
            owner.lastBadUrl = url;
        }
    }
        
}
