package com.mivorio.dev492494.app659723;

final class Audio184859$17 implements TrackInfoListener {
    final Audio184859 audio;

    Audio184859$17(Audio184859 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        // Title and description always come from the item, never from the fetched info.
        this.audio.infoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track never carry
        // over.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoShowing = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

    final AudioItem item;
}
