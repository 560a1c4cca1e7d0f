/*
 * Receives track details for one item and shows them: removes dialog 3, resets and refills the
 * activity's track fields, then opens dialog 2.
 */
package com.mivorio.dev492494.app659723;

final class Audio184871$17 implements TrackInfoListener
{
	final Audio184871 activity;
	final AudioItem item;

	Audio184871$17(Audio184871 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
		this.activity.trackTitle = this.item.title;
		// Null details leave artist, album and year empty rather than keeping earlier values.
		if (details != null)
		{
			this.activity.trackArtist = details.artist;
			this.activity.trackAlbum = details.album;
			this.activity.trackYear = details.year;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
