// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves; the
// sessions run the system's ffmpeg program (see FFmpegKit).
package com.arthenica.ffmpegkit;

/**
 * Receives each line that the session's ffmpeg process prints, on the session's worker thread.
 */
public interface LogCallback {
    void apply(Log log);
}
