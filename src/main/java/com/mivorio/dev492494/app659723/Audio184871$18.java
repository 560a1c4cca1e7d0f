/*
 * Runnable that opens dialog 2 for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.mivorio.dev492494.app659723;

final class Audio184871$18
	implements Runnable
{
	final Audio184871 activity;
	final AudioItem item;

	Audio184871$18(Audio184871 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
		// Here the dialog is prepared before the fields are filled.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
