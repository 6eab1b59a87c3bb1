package com.example.videoplayer.smb;

import android.util.Log;

import com.example.videoplayer.smb.http.HttpContentListener;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Answers one HTTP request of the player on an accepted socket with the listener's file, then
 * closes the connection. GET and HEAD are answered; the request path is not looked at, because
 * a server serves a single file. "Range: bytes=a-b", "bytes=a-" and "bytes=-n" give 206 Partial
 * Content (so the player can seek), a range starting at or past the end gives 416, and a file
 * that cannot be opened gives 404.
 */
public class SmbServerThread extends Thread {
    private final Socket socket;
    private final HttpContentListener listener;

    public SmbServerThread(Socket socket, HttpContentListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String range = null;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String method = requestLine.split(" ")[0].toUpperCase(Locale.ROOT);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                writeHeaders(out, "405 Method Not Allowed", null, 0, null);
                out.flush();
                return;
            }

            InputStream content;
            try {
                content = listener.getContentInputStream();
            } catch (IOException e) {
                content = null;
            }
            if (content == null) {
                writeHeaders(out, "404 Not Found", null, 0, null);
                out.flush();
                return;
            }
            try {
                long length = listener.getContentLength();
                long[] bounds = parseRange(range, length);
                if (bounds != null && bounds.length == 0) {
                    writeHeaders(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
                    out.flush();
                    return;
                }
                long start = bounds == null ? 0 : bounds[0];
                // count -1 (length unknown) sends the whole stream without a Content-Length
                long count = bounds == null ? length : bounds[1] - bounds[0] + 1;
                if (bounds == null) {
                    writeHeaders(out, "200 OK", mimeType(listener.getContentType()), count, null);
                } else {
                    writeHeaders(out, "206 Partial Content", mimeType(listener.getContentType()), count,
                            "bytes " + bounds[0] + "-" + bounds[1] + "/" + length);
                }
                if (method.equals("GET")) {
                    skipFully(content, start);
                    byte[] buffer = new byte[64 * 1024];
                    while (count != 0) {
                        int read = content.read(buffer, 0, count < 0 ? buffer.length : (int) Math.min(buffer.length, count));
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        if (count > 0) {
                            count -= read;
                        }
                    }
                }
                out.flush();
            } finally {
                content.close();
            }
        } catch (IOException e) {
            // The player closes its connection when it seeks or stops: nothing more to send.
            Log.e("123", "SmbServerThread: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a Range header value against the file length. Returns null to send the whole file
     * (no header, or one that is not a single "bytes=" range), {first, last} for a satisfiable
     * range (last clamped to the end), or an empty array when the range lies past the end.
     */
    static long[] parseRange(String range, long length) {
        if (range == null || length < 0) {
            return null;
        }
        String value = range.trim();
        if (!value.regionMatches(true, 0, "bytes=", 0, 6)) {
            return null;
        }
        value = value.substring(6).trim();
        if (value.contains(",")) {
            return null;
        }
        int dash = value.indexOf('-');
        if (dash < 0) {
            return null;
        }
        String first = value.substring(0, dash).trim();
        String last = value.substring(dash + 1).trim();
        try {
            if (first.isEmpty()) {
                // "bytes=-n": the last n bytes
                if (last.isEmpty()) {
                    return null;
                }
                long suffix = Long.parseLong(last);
                if (suffix < 0) {
                    return null;
                }
                if (suffix == 0 || length <= 0) {
                    return new long[0];
                }
                return new long[]{Math.max(0, length - suffix), length - 1};
            }
            long start = Long.parseLong(first);
            long end = last.isEmpty() ? Long.MAX_VALUE : Long.parseLong(last);
            if (start < 0 || end < start) {
                return null;
            }
            if (start >= length) {
                return new long[0];
            }
            return new long[]{start, Math.min(end, length - 1)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The servers give the file's extension with its dot (".mp4"); the header needs a MIME type.
     */
    static String mimeType(String type) {
        if (type != null && type.contains("/")) {
            return type;
        }
        String mime = type == null || type.isEmpty() ? null : URLConnection.guessContentTypeFromName("file" + type.toLowerCase(Locale.ROOT));
        return mime != null ? mime : "application/octet-stream";
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        byte[] scratch = null;
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                // some streams skip nothing: read the bytes instead
                if (scratch == null) {
                    scratch = new byte[64 * 1024];
                }
                int read = in.read(scratch, 0, (int) Math.min(scratch.length, n));
                if (read == -1) {
                    return;
                }
                skipped = read;
            }
            n -= skipped;
        }
    }

    private static void writeHeaders(OutputStream out, String status, String contentType, long length, String contentRange) throws IOException {
        StringBuilder headers = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            headers.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (length >= 0) {
            headers.append("Content-Length: ").append(length).append("\r\n");
        }
        if (contentRange != null) {
            headers.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        headers.append("Accept-Ranges: bytes\r\n");
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * One header line without its CRLF, or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.append((char) c);
            }
            if (line.length() > 8192) {
                throw new IOException("header line too long");
            }
        }
        if (c == -1 && line.length() == 0) {
            return null;
        }
        return line.toString();
    }
}
