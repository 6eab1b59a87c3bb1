// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves; the
// sessions run the system's ffmpeg program (see FFmpegKit).
package com.arthenica.ffmpegkit;

/**
 * Called once when a session's ffmpeg process has ended (normally, with an error, or cancelled),
 * on the session's worker thread.
 */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
