package com.mivorio.dev492494.app659723;

  final class Audio184863$18 implements Runnable {
    final Audio184863 owner;

    final AudioItem item;

    Audio184863$18(Audio184863 this$0, AudioItem audioItem) {
        super();
        owner = this$0;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio184863.access$5300(owner);
        Audio184863.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio184863.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
