/*
 * Turns a millisecond count into clock text for the time labels; seconds are rounded down and a
 * negative time counts as zero.
 */
package com.mivorio.dev492494.app659723;

/** Writes a track position for the player's time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on, for a time in milliseconds. */
    public static String format(int millis) {
        // For example, 3725000 ms gives 3725 s and hours 1, so "1:02:05"; 65000 ms gives "1:05";
        // -5 ms gives "0:00".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
