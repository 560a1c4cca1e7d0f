package com.mivorio.dev492494.app659723;

final class Audio184881$18
  implements Runnable
{

    Audio184881$18(Audio184881 audio184881, AudioItem audioitem)
    {
        activity = audio184881;
        item = audioitem;
    }

    /**
     * Used when no track info is available. Every field is blank except the title and URL, which
     * come from the item. prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.uri;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio184881 activity;
    final AudioItem item;
}
