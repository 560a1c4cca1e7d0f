package com.mivorio.dev492494.app659723;

/**
 * Result listener for fetching metadata of a single item. Codes other than ERROR_BAD_STATUS and ERROR_CONNECTION are ignored.
 */
final class Audio184882$16 implements MetadataFetchTask.ResultListener {
    final Audio184882 audio;
    final AudioItem item;

    Audio184882$16(Audio184882 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        this.audio.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the URL for the error codes ERROR_BAD_STATUS and ERROR_CONNECTION
        if ((code == MetadataFetchTask.ERROR_BAD_STATUS) || (code == MetadataFetchTask.ERROR_CONNECTION))
            this.audio.lastBadUrl = url;
    }
}
