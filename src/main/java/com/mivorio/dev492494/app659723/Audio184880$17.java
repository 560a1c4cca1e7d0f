package com.mivorio.dev492494.app659723;

// listener for the result of obtaining track info
final class Audio184880$17 implements TrackInfoListener {
    final Audio184880 outer;
    final AudioItem item;

    Audio184880$17(Audio184880 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        // Removes dialog 3 before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and genre. The comment is
        // always empty.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.uri;
        this.outer.updateTrackInfoViews();
        this.outer.trackInfoShown = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
