package com.example.videoplayer.models;

/**
 * An SmbFile's metadata read once off the main thread, so that binding a row needs no network
 * call. date is in milliseconds; isDirectory is 1 for a folder and 0 for a file.
 */
public class CachedSmbFile {
    private long date;
    private String name;
    private long contentLength;
    private int isDirectory;
    private String path;

    public CachedSmbFile(long date, String name, long contentLength, int isDirectory, String path) {
        this.date = date;
        this.name = name;
        this.contentLength = contentLength;
        this.isDirectory = isDirectory;
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getIsDirectory() {
        return isDirectory;
    }

    public String getPath() {
        return path;
    }
}
