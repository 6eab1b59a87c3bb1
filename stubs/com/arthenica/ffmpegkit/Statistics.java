// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves; the
// sessions run the system's ffmpeg program (see FFmpegKit).
package com.arthenica.ffmpegkit;

/**
 * Progress of a session. The callers only name the type (see StatisticsCallback).
 */
public class Statistics {
    Statistics() {
    }
}
