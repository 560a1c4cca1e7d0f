/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description. Artist, album,
 * year and shoutcast are emptied.
 */
package com.mivorio.dev492494.app659723;

final class Audio184882$18 implements Runnable {
    final Audio184882 audio;
    final AudioItem item;

    Audio184882$18(Audio184882 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = item.description;
        // Views refresh only after every field is set.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
