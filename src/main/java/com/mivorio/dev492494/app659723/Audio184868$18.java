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
        Audio184868.access$5300( owner );
        Audio184868.access$5500( owner );
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio184868.access$5100( owner );
        owner.trackInfoRequested = true;
        owner.showDialog( 2 );
    }
}
