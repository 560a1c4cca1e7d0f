package com.mivorio.dev492494.app659723;

final class Audio184868$17
    implements TrackInfoListener
{
	final Audio184868 owner;

	final AudioItem item;

    Audio184868$17( Audio184868 audio, AudioItem ai )
    {
        owner = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo( TrackDetails trackdetails )
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog( 3 );
        Audio184868.access$5300( owner );
        owner.infoTitle = item.title;
        // With no details, artist, album and genre are blanked so values from an earlier item are
        // not shown.
        if ( trackdetails != null )
        {
            owner.infoArtist = trackdetails.artist;
            owner.infoAlbum = trackdetails.album;
            owner.infoGenre = trackdetails.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio184868.access$5100( owner );
        // The flag is set before access$5500 here, while $18 calls access$5500 first.
        owner.trackInfoRequested = true;
        Audio184868.access$5500( owner );
        owner.showDialog( 2 );
    }
}
