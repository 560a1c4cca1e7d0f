package com.mivorio.dev492494.app659723;

final class Audio184881$17
  implements TrackInfoListener
{

    Audio184881$17(Audio184881 audio184881, AudioItem audioitem)
    {
        activity = audio184881;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and fills the track fields. A null trackinfo leaves artist, album and year
     * as empty strings. Then dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackDetails trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The comment is always cleared, and the URL always comes from the item.
        activity.trackComment = "";
        activity.trackUrl = item.uri;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio184881 activity;
    final AudioItem item;
}
