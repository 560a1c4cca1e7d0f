package com.mivorio.dev492494.app659723;

/** Told the tags of a track once {@link AssetMetadataTask} or {@link RemoteMetadataTask} has read them. */
public interface TrackInfoListener {
    /** Called on the main thread; {@code details} is null when the track could not be read. */
    void onTrackInfo(TrackDetails details);
}
