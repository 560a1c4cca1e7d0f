/*
 * Passes the outcome of a metadata fetch to the activity: a result is shown as track info for the
 * captured item, while bad-status and connection errors only record the failing URL.
 */
package com.mivorio.dev492494.app659723;

final class Audio184883$16 implements MetadataFetchTask.ResultListener {
    final Audio184883 activity;
    final AudioItem item;

    Audio184883$16(Audio184883 audio184883, AudioItem audioItem) {
        this.activity = audio184883;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult result) {
        // The item captured at construction goes along, so the result is shown against the item it
        // was fetched for.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // For ERROR_BAD_STATUS and ERROR_CONNECTION the URL is kept in lastBadUrl. All other failures are
        // ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_STATUS:
            case MetadataFetchTask.ERROR_CONNECTION:
                this.activity.lastBadUrl = url;
                return;
            default:
                return;
        }
    }
}
