// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no reachable registry serves; the
// sessions run the system's ffmpeg program (see FFmpegKit).
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of the ffmpeg program with the given arguments, started by
 * FFmpegKit.executeWithArgumentsAsync.
 */
public class FFmpegSession {
    private final String[] arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private Process process;
    private boolean cancelled;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback) {
        this.arguments = arguments.clone();
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
    }

    public SessionState getState() {
        return state;
    }

    /**
     * null until the process has exited, and for a session that failed to start.
     */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /**
     * The stack trace of the error that kept ffmpeg from running, else null.
     */
    public String getFailStackTrace() {
        return failStackTrace;
    }

    /**
     * Runs ffmpeg on the calling (worker) thread, hands each output line to the log callback,
     * then calls the complete callback. stdin is closed and -nostdin given, so ffmpeg never waits
     * for an answer (an existing output file makes it exit with an error, as on a device).
     */
    void run() {
        try {
            Process started = start();
            if (started != null) {
                started.getOutputStream().close();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (logCallback != null) {
                            logCallback.apply(new Log(line));
                        }
                    }
                } catch (IOException e) {
                    // Destroying the process on cancel() closes its output stream.
                    if (!isCancelled()) {
                        throw e;
                    }
                }
                int exitCode = started.waitFor();
                synchronized (this) {
                    returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
                    state = SessionState.COMPLETED;
                }
            }
        } catch (IOException | InterruptedException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        }
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    /**
     * Starts the process, or returns null (and completes the session as cancelled) when cancel()
     * came first.
     */
    private synchronized Process start() throws IOException {
        if (cancelled) {
            returnCode = new ReturnCode(ReturnCode.CANCEL);
            state = SessionState.COMPLETED;
            return null;
        }
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(Arrays.asList(arguments));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        state = SessionState.RUNNING;
        return process;
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Stops the running ffmpeg process; a session that has not started yet will not start.
     */
    synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }
}
