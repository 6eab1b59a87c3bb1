package com.example.videoplayer.adapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video entry. Every field is a plain String, so the object goes through a Parcel (intent
 * extras) and through Gson (the cached folder lists in Prefs) unchanged. size is a decimal byte
 * count, duration milliseconds (null while unknown), dateAdded epoch seconds, path a file path, a
 * content URI or a network URL, and videoType one of "videoTypeLocal", "videoTypeWebdav" and
 * "videoTypeSmb".
 */
public class MediaFiles implements Parcelable {
    private String displayName;
    private String size;
    private String duration;
    private String path;
    private String dateAdded;
    private String videoType;

    public MediaFiles(String displayName, String size, String duration, String path, String dateAdded, String videoType) {
        this.displayName = displayName;
        this.size = size;
        this.duration = duration;
        this.path = path;
        this.dateAdded = dateAdded;
        this.videoType = videoType;
    }

    protected MediaFiles(Parcel in) {
        displayName = in.readString();
        size = in.readString();
        duration = in.readString();
        path = in.readString();
        dateAdded = in.readString();
        videoType = in.readString();
    }

    public static final Creator<MediaFiles> CREATOR = new Creator<MediaFiles>() {
        @Override
        public MediaFiles createFromParcel(Parcel in) {
            return new MediaFiles(in);
        }

        @Override
        public MediaFiles[] newArray(int size) {
            return new MediaFiles[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(size);
        dest.writeString(duration);
        dest.writeString(path);
        dest.writeString(dateAdded);
        dest.writeString(videoType);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSize() {
        return size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public String getVideoType() {
        return videoType;
    }
}
