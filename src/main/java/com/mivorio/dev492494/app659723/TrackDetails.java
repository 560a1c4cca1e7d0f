/*
 * Holds five tag strings that the retriever task fills and the listeners read.
 */
package com.mivorio.dev492494.app659723;

/** The tags read from a track's file; a field the file does not tag is null. */
public class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
