/*
 * Fills the activity's track info fields from a track details lookup, using blank artist, album
 * and year when the details are null. It then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev492494.app659723;

// Fills the track info fields from the lookup and shows the track info dialog

final class Audio184861$17 implements TrackInfoListener {
	
	final Audio184861 outer;
	final AudioItem item;
    
    Audio184861$17(Audio184861 audio184861, AudioItem audioitem)
    {
        outer = audio184861;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        if(trackdetails != null)
        {
            outer.trackInfoArtist = trackdetails.artist;
            outer.trackInfoAlbum = trackdetails.album;
            outer.trackInfoYear = trackdetails.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field and the description always come from the item, not from the lookup.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
