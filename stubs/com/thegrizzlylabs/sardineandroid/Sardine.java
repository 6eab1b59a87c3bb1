// Stand-in for sardine-android's com.thegrizzlylabs.sardineandroid.Sardine (WebDAV client
// interface), which no reachable registry serves. Only the members this app calls.
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;
import java.util.List;

public interface Sardine {
    /**
     * Username and password sent (HTTP basic) when the server asks for them.
     */
    void setCredentials(String username, String password);

    /**
     * The folder at url and its direct children (PROPFIND, Depth: 1); the folder itself first.
     */
    List<DavResource> list(String url) throws IOException;
}
