// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves; the
// sessions run the system's ffmpeg program (see FFmpegKit).
package com.arthenica.ffmpegkit;

/**
 * Accepted by FFmpegKit.executeWithArgumentsAsync. This stand-in does not parse ffmpeg's
 * progress output, so it never calls the callback.
 */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
