// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves. Each
// session runs the system's ffmpeg program (Debian's /usr/bin/ffmpeg, found on PATH) as a process.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs ffmpeg command lines asynchronously and cancels them.
 */
public class FFmpegKit {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ffmpeg-session");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Sessions that are queued or running; cancel() stops all of them.
     */
    private static final List<FFmpegSession> SESSIONS = new ArrayList<>();

    private FFmpegKit() {
    }

    /**
     * Starts `ffmpeg <arguments>` on a worker thread and returns at once. The log callback gets
     * every output line, the complete callback the session once the process has ended.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(arguments, completeCallback, logCallback);
        synchronized (SESSIONS) {
            SESSIONS.add(session);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    session.run();
                } finally {
                    synchronized (SESSIONS) {
                        SESSIONS.remove(session);
                    }
                }
            }
        });
        return session;
    }

    /**
     * Cancels every session: running ffmpeg processes are destroyed. Their complete callbacks
     * still run, with return code 255.
     */
    public static void cancel() {
        synchronized (SESSIONS) {
            for (FFmpegSession session : SESSIONS) {
                session.cancel();
            }
        }
    }
}
