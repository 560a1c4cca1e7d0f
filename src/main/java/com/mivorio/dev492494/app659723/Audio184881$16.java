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
    public final void onResult(ItemResult downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message. Other error codes are ignored.
        if(i == -3 || i == -1)
            activity.trackInfoError = s;
    }

    final Audio184881 activity;
    final AudioItem item;
}
