package com.mivorio.dev492494.app659723;

// Shows the details dialog without any looked-up track info
final class Audio184858$18 implements Runnable
{
	final AudioItem item;
	final Audio184858 audio;
	
	Audio184858$18(Audio184858 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		
		this.audio.clearTrackInfoState();
		
		// Every looked-up field stays empty; only the title and description come from the item.
		this.audio.prepareTrackInfoDialog();
		
		this.audio.detailsTitle = this.item.title;
		this.audio.detailsArtist = "";
		this.audio.detailsAlbum = "";
		this.audio.detailsGenre = "";
		this.audio.detailsComment = "";
		this.audio.detailsDescription = this.item.description;
		
		this.audio.updateTrackInfoViews();
		
		this.audio.showDetails = true;
		// The end state matches the lookup callback, but with no track info.
		this.audio.showDialog(2);
	}
}
