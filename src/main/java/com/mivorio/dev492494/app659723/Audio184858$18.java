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
		final String noInfo = "";
		this.audio.prepareTrackInfoDialog();
		
		this.audio.detailsTitle = this.item.title;
		this.audio.detailsArtist = noInfo;
		this.audio.detailsAlbum = noInfo;
		this.audio.detailsGenre = noInfo;
		this.audio.detailsComment = noInfo;
		this.audio.detailsDescription = this.item.description;
		
		this.audio.updateTrackInfoViews();
		
		this.audio.showDetails = true;
		// The end state matches the lookup callback, but with no track info.
		this.audio.showDialog(2);
	}
}
