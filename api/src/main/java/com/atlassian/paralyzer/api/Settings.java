package com.atlassian.paralyzer.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All the settings used for executing the tests
 */
public class Settings {
    /**
     * Plain ArrayList, so adding engines is not thread-safe, unlike the settings map below.
     */
    private final List<String> supportedTestEnginesList = new ArrayList<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so setSetting with null throws.
     */
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    /**
     * Defaults to 5000 ms, that is 5 seconds of waiting for runners.
     */
    private long waitingForRunnersTimeoutMs = 5000L;

    /**
     * Arbitrary setting
     *
     * @param key   unique identifier
     * @param value value
     */
    public void setSetting(String key, Object value) {
        // A later call with the same key replaces the earlier value.
        settings.put(key, value);
    }

    public Object getSetting(String key) {
        // Returns null for a key that was never set.
        return settings.get(key);
    }

    /**
     * Returns the live list, so caller changes affect these settings; same list as
     * getSupportedTestEnginesList.
     */
    public List<String> getSupportedTestEngines() {
        return supportedTestEnginesList;
    }

    public void addSupportedTestEngine(String id) {
        supportedTestEnginesList.add(id);
    }

    public List<String> getSupportedTestEnginesList() {
        return supportedTestEnginesList;
    }


    /**
     * Time to wait for runners to be ready for execution
     *
     * @return Time in milliseconds
     */
    public long getWaitingForRunnersTimeoutMs() {
        return waitingForRunnersTimeoutMs;
    }

    /**
     * Time in milliseconds
     *
     * @param waitingForRunnersTimeoutMs
     */
    public void setWaitingForRunnersTimeoutMs(long waitingForRunnersTimeoutMs) {
        // The value is not checked, so zero or negative values are stored as given.
        this.waitingForRunnersTimeoutMs = waitingForRunnersTimeoutMs;
    }
}
