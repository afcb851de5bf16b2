package com.ralsator.sourateyasinsudais;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri and its kind) and what it is (title, tags,
 * description, date and duration).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named as the track-type arrays name them (in any case): a local file
     * is "file", a remote file "remote" and a live stream "stream".
     */
    public enum TrackType {
        ASSET,
        RESOURCE,
        FILE,
        REMOTE,
        STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @return the type named by a word of the track-type arrays
         */
        public static TrackType fromWord(String word) {
            return valueOf(word.toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    // The date as the source gave it, for example an RSS pubDate
    public String date;
    // In seconds; 0 when unknown
    public int duration;
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        date = in.readString();
        duration = in.readInt();
        trackType = TrackType.valueOf(in.readString());
    }

    /**
     * A stand-in for "no track"; it matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    /**
     * @return true when other is the same track: same uri and title
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean hasRemoteUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Remote files and live streams are played from the network (or a remote file from the cache).
     */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isResource() {
        return trackType == TrackType.RESOURCE;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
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
