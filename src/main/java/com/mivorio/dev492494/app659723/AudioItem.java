/*
 * Holds one track's text fields and uri, classifies the uri by its prefix as an asset name, a file
 * path or an http(s) URL, and treats two items as the same track when their uri strings are equal,
 * whatever their titles. Items travel between components as a Parcelable, which writes and reads
 * the fields in the same order.
 */
package com.mivorio.dev492494.app659723;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist's folder, a file path
 * or a URL.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    /**
     * Items built by the no-argument constructor keep FILE, but one restored from a parcel gets
     * null when null was written.
     */
    public StreamType streamType = StreamType.FILE;

    public AudioItem() {
    }

    public AudioItem(String title, String uri, String description, StreamType streamType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.streamType = streamType;
    }

    /** An item that stands for "no track": it is the same track as no other item. */
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.title = "";
        item.description = "";
        return item;
    }

    /** True for a name inside the app's assets, which has neither a scheme nor a leading '/'. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    /** True for an http(s) URL, which may be downloaded into the cache. */
    public boolean isRemote() {
        if (uri == null) return false;
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True when the uri means something outside the app, so a share may carry it. */
    public boolean hasShareableUri() {
        return uri != null && uri.contains("://");
    }

    public boolean isSameTrack(AudioItem other) {
        // Identity rests on the uri alone, and a null uri matches nothing, not even another null
        // uri, so the item from empty() is never the same track as any other item.
        return other != null && uri != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null and one item never do.
        if (a == null || b == null) return a == b;
        return a.isSameTrack(b);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing the order in one without the
     * other shifts every field; valueOf throws for a name that is not a StreamType constant.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        String type = in.readString();
        streamType = type == null ? null : StreamType.valueOf(type);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        // name() is stored so that valueOf in the parcel constructor can turn it back into the
        // constant.
        dest.writeString(streamType == null ? null : streamType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
