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
    public final void onError(String message, int statusCode) {
        // Only codes -3 and -1 keep the message; others are dropped.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.trackInfoStatusMessage = message;
        }
    }

    @Override
    public final void onResult(final ItemResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    final AudioItem item;
    final Audio184860 audio;
}
