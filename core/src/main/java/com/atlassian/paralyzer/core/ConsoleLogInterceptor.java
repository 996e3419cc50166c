/*
 * Redirects System.out and System.err into one in-memory UTF-8 buffer from startCapture until
 * stopCapture, keeping the earlier streams so they can be put back. A non-null buffer marks an
 * active capture, and both methods are synchronized on the instance.
 */
package com.atlassian.paralyzer.core;

import com.atlassian.paralyzer.api.engine.LogInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Captures what a test writes to System.out and System.err, restoring both streams afterwards.
 */
public class ConsoleLogInterceptor implements LogInterceptor {
    private ByteArrayOutputStream buffer;
    private PrintStream originalOut;
    private PrintStream originalErr;

    @Override
    public synchronized void startCapture() {
        // Ends any capture still active first, discarding its text; otherwise the capture stream
        // would be saved as the "original" and never undone.
        if (buffer != null) {
            stopCapture();
        }
        buffer = new ByteArrayOutputStream();
        originalOut = System.out;
        originalErr = System.err;
        // Autoflush is on, and both streams share one buffer, so out and err interleave in write
        // order.
        final PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
    }

    /**
     * Returns an empty string when no capture was started.
     */
    @Override
    public synchronized String stopCapture() {
        if (buffer == null) {
            return "";
        }
        // Flushes the capture streams before restoring, so their pending text reaches the buffer.
        System.out.flush();
        System.err.flush();
        System.setOut(originalOut);
        System.setErr(originalErr);
        final String logs = buffer.toString(StandardCharsets.UTF_8);
        // Clearing the buffer marks the capture as ended, so a second stopCapture returns an empty
        // string.
        buffer = null;
        return logs;
    }
}
