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
        // Only error codes -3 and -1 keep the URL on the outer object; other errors are
        // dropped here.
        if (-3 == code || -1 == code) {
            this.outer.lastBadUrl = url;
        }
    }
}
