/*
 * isLive is true only for LIVE; FILE and STREAM both give false.
 */
package com.mivorio.dev492494.app659723;

/**
 * How a track reaches the player: a whole file (an asset, a local file or a download), a remote
 * stream, or a live stream whose now-playing text comes from the station.
 */
public enum StreamType {
    FILE,
    STREAM,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
