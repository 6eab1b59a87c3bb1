// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves; the
// sessions run the system's ffmpeg program (see FFmpegKit).
package com.arthenica.ffmpegkit;

/**
 * CREATED until the worker starts ffmpeg, RUNNING while it runs, COMPLETED once it has exited
 * (whatever its exit code, cancelled included), FAILED when ffmpeg could not be run at all.
 */
public enum SessionState {
    CREATED,
    RUNNING,
    FAILED,
    COMPLETED
}
