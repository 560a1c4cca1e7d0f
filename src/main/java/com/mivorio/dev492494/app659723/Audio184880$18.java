package com.mivorio.dev492494.app659723;

// shows the track info dialog with only the item's own data
final class Audio184880$18 implements Runnable {
    final Audio184880 outer;
    final AudioItem item;

    Audio184880$18(Audio184880 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as Audio184880$17 with null track info: only title and path are set, and
        // dialog 2 is shown.
        outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        this.outer.prepareTrackInfoDialog();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.uri;
        this.outer.updateTrackInfoViews();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
