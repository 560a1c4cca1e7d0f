package com.mivorio.dev492494.app659723;

/**
 * Download callbacks for a single audio item; a result is passed back to the owning Audio184866.
 */
final class Audio184866$16 implements MetadataFetchTask.ResultListener {
    final Audio184866 this$0;
    final AudioItem val$item;

    Audio184866$16(Audio184866 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ItemResult result) {
        this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String errorMessage, int byHttpResponse) {
        // Only codes -3 and -1 record the message; any other code leaves lastErrorMessage
        // unchanged.
        if (byHttpResponse == -3 || byHttpResponse == -1)
            this$0.lastErrorMessage = errorMessage;
    }
}
