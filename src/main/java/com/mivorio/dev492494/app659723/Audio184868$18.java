package com.mivorio.dev492494.app659723;

final class Audio184868$18
    implements Runnable
{

	final Audio184868 owner;

	final AudioItem item;

    Audio184868$18( Audio184868 audio, AudioItem ai )
    {
        owner = audio;
        item = ai;
    }

    @Override
    public final void run()
    {
        // Fallback with no track details: only title and url come from the item, and every other
        // field is blanked before dialog 2 opens.
        owner.removeDialog( 3 );
        owner.clearTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
