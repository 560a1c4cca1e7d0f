package com.mivorio.dev492494.app659723;

/**
 * Fallback with no fetched info: every field but title and description is blanked, so nothing from
 * an earlier track shows.
 */
final class Audio184860$18 implements Runnable {
    final Audio184860 audio;

    Audio184860$18(final com.mivorio.dev492494.app659723.Audio184860 audio, final AudioItem item) {
        this.audio=audio;
        this.item=item;
    }

    final AudioItem item;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.prepareTrackInfoDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
    }
}
