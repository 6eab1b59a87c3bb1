package com.example.videoplayer.smb.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The one file a local HTTP server (SmbServer, FtpServer) hands to SmbServerThread: its bytes
 * from the start, its type and its length in bytes.
 */
public interface HttpContentListener {
    InputStream getContentInputStream() throws IOException;

    String getContentType();

    long getContentLength();
}
