/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and Shoutcast blank.
 */
package com.mivorio.dev492494.app659723;

final class Audio184861$18 implements Runnable {
	
	final Audio184861 outer;
	final AudioItem item;	
    
    Audio184861$18(Audio184861 audio184861, AudioItem audioitem)
    {
        outer = audio184861;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        // Unlike the lookup listener, this prepares the dialog before the fields are set.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
