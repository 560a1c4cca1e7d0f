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
        owner.clearTrackInfoState();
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
        owner.infoUrl = item.uri;
        owner.updateTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog here, while $18 calls it first.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog( 2 );
    }
}
