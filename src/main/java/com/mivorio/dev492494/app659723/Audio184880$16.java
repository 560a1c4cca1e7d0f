package com.mivorio.dev492494.app659723;

// listener for the download result
final class Audio184880$16 implements MetadataFetchTask.ResultListener {
    final Audio184880 outer;
    final AudioItem item;

    Audio184880$16(Audio184880 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes ERROR_BAD_STATUS and ERROR_CONNECTION keep the URL on the outer object; other errors are
        // dropped here.
        if (MetadataFetchTask.ERROR_BAD_STATUS == code || MetadataFetchTask.ERROR_CONNECTION == code) {
            this.outer.lastBadUrl = url;
        }
    }
}
