// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves; the
// sessions run the system's ffmpeg program (see FFmpegKit).
package com.arthenica.ffmpegkit;

/**
 * One line of output of the session's ffmpeg process.
 */
public class Log {
    private final String message;

    Log(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
