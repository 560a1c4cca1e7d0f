/*
 * Holds the fields of one parsed stream status line, filled in by MetadataFetchTask.
 */
package com.mivorio.dev492494.app659723;

/**
 * A live stream's status, as the stream server's one-line 7.html gives it: current listeners,
 * status (0 offline), peak, max and unique listeners, bitrate, and the title now playing.
 */
public class ItemResult {
    /**
     * Shared instance with zero counts and an empty title. Callers compare against it with ==.
     */
    private static final ItemResult EMPTY = new ItemResult();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it. It defaults to "" rather than null.
     */
    String name = "";

    /** The shared result with nothing in it; compared by reference. */
    public static ItemResult empty() {
        return EMPTY;
    }

    /** The title the stream is playing now, "" when none. */
    public String getName() {
        return name;
    }
}
