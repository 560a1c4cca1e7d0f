package com.mivorio.dev492494.app659723;

/**
 * Carries the item so the result is handed back paired with it.
 */
final class Audio184860$16 implements MetadataFetchTask.ResultListener {
    Audio184860$16(final Audio184860 audio, final AudioItem item) {
        this.audio=audio;
        this.item=item;
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION keep the URL; others are dropped.
        if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION) {
            this.audio.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(final ItemResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    final AudioItem item;
    final Audio184860 audio;
}
