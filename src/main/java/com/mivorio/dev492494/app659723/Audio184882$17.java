/*
 * Fills the activity's track-info fields from the fetched details, then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev492494.app659723;

final class Audio184882$17 implements TrackInfoListener {
    final Audio184882 audio;
    final AudioItem item;

    Audio184882$17(Audio184882 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.trackInfoTitle = item.title;
        // When details are null, artist, album and year are set empty so values from an earlier
        // item don't remain. The shoutcast field is always cleared.
        if (details != null) {
            this.audio.trackArtist = details.artist;
            this.audio.trackAlbum = details.album;
            this.audio.trackYear = details.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
