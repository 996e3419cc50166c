package com.atlassian.paralyzer.api.engine;

/**
 * Captures the console output of one test at a time.
 */
public interface LogInterceptor {
    /**
     * Starts capturing, when a test starts.
     */
    void startCapture();

    /**
     * Stops capturing and returns what was captured since startCapture.
     */
    String stopCapture();
}
