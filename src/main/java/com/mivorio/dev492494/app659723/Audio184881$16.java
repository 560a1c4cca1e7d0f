package com.mivorio.dev492494.app659723;

/**
 * Forwards a track info result for one item to the activity.
 */
final class Audio184881$16
  implements MetadataFetchTask.ResultListener
{

    Audio184881$16(Audio184881 audio184881, AudioItem audioitem)
    {
        activity = audio184881;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes ERROR_BAD_STATUS and ERROR_CONNECTION store the URL. Other error codes are ignored.
        if(code == MetadataFetchTask.ERROR_BAD_STATUS || code == MetadataFetchTask.ERROR_CONNECTION)
            activity.lastBadUrl = url;
    }

    final Audio184881 activity;
    final AudioItem item;
}
