package com.mivorio.dev492494.app659723;

// Callback for when the track info lookup has returned
final class Audio184858$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio184858 audio;
	
	Audio184858$17(Audio184858 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails td)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);

		this.audio.clearTrackInfoState();
		
		this.audio.detailsTitle = this.item.title;
		// A null lookup still opens the details, with empty artist, album and genre.
		if (td != null)
		{
			this.audio.detailsArtist = td.artist;
			this.audio.detailsAlbum = td.album;
			this.audio.detailsGenre = td.genre;
		}
		else
		{
			this.audio.detailsArtist = "";
			this.audio.detailsAlbum = "";
			this.audio.detailsGenre = "";
		}
		// The comment is always blank on this path.
		this.audio.detailsComment = "";
		this.audio.detailsDescription = this.item.description;

		this.audio.updateTrackInfoViews();

		this.audio.showDetails = true;

		this.audio.prepareTrackInfoDialog();

		// Show the dialog with the details just fetched
		this.audio.showDialog(2);
	}
}
