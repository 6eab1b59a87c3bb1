// Stand-in for sardine-android's com.thegrizzlylabs.sardineandroid.DavResource (one entry of a
// WebDAV listing), which no reachable registry serves. Only the members this app calls.
package com.thegrizzlylabs.sardineandroid;

import java.util.Date;

public class DavResource {
    private final String path;
    private final String name;
    private final boolean directory;
    private final Long contentLength;
    private final Date modified;

    /**
     * path is the URL-encoded path of the entry on the server (e.g. "/dav/My%20Videos/"), name its
     * decoded last segment.
     */
    public DavResource(String path, String name, boolean directory, Long contentLength, Date modified) {
        this.path = path;
        this.name = name;
        this.directory = directory;
        this.contentLength = contentLength;
        this.modified = modified;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * The size in bytes, -1 when the server sent none (folders).
     */
    public Long getContentLength() {
        return contentLength;
    }

    /**
     * The last modification time, the epoch when the server sent none.
     */
    public Date getModified() {
        return modified;
    }

    @Override
    public String toString() {
        return path;
    }
}
