package com.mivorio.dev492494.app659723;

/**
 * Download callbacks for a single audio item; a result is passed back to the owning Audio184866.
 */
final class Audio184866$16 implements MetadataFetchTask.ResultListener {
    final Audio184866 activity;
    final AudioItem item;

    Audio184866$16(Audio184866 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult result) {
        activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION record the URL; any other code leaves lastBadUrl
        // unchanged.
        if (code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION)
            activity.lastBadUrl = url;
    }
}
