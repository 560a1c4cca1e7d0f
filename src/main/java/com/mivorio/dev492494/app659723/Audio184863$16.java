package com.mivorio.dev492494.app659723;

  /**
   * Bound to one item, so each fetch result is handed back with the item it was started for.
   */
  final class Audio184863$16 implements com.mivorio.dev492494.app659723.MetadataFetchTask.ResultListener {
    final Audio184863 owner;
    final AudioItem item;
    
    Audio184863$16(Audio184863 this$0, AudioItem audioItem) {
        super();
        owner = this$0;
        item = audioItem;
    }
    
    @Override
    public final void onResult(ItemResult itemResult) {
        owner.showTrackInfo(item, itemResult);
    }

    @Override
    public final void onError(String html, int result) {
        // Keeps the response text for result codes -3 and -1.
        if ((result == -3) || (result == -1)) {
            // Only the latest such response is kept; each one overwrites the last.
            owner.lastBadHtml = html;
        }
    }
        
}
