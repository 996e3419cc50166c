package com.atlassian.paralyzer.api;

/**
 * Reports information about a runner lifecycle
 */
public interface RunnerStatusListener {
    /**
     * Lifecycle states a runner reports to its status listeners.
     */
    public enum Status {
        SettingUp,
        Ready,
        Working,
        Closing,
        Closed,
        Failure,
    }

    void statusChanged(Status status);
}
