package com.atlassian.paralyzer.core.reporting;

import com.atlassian.paralyzer.api.Extension;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.engine.AfterEach;
import com.atlassian.paralyzer.api.engine.BeforeEach;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Times each test and adds to its result a "DetailedInfo" extension whose "executionTime" is the
 * time in seconds, as a Double.
 */
public class TestExecutionTimeListener implements BeforeEach, AfterEach {
    private final Map<TestResult, Long> startTimes = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    public void beforeEach(TestResult result) {
        startTimes.put(result, System.nanoTime());
    }

    /**
     * A result that never started gets a time of zero.
     */
    @Override
    public void afterEach(TestResult result) {
        final Long start = startTimes.remove(result);
        final double seconds = start == null ? 0.0 : (System.nanoTime() - start) / 1e9;
        result.addExtension(new Extension("DetailedInfo", Collections.<String, Object>singletonMap("executionTime", seconds)));
    }

    /**
     * Reads the time this listener added: the first "DetailedInfo" extension with a non-null
     * "executionTime", or 0.0 when none exists.
     */
    public static double getExecutionTime(TestResult result) {
        return result.getExtensions().stream()
                .filter(extension -> "DetailedInfo".equals(extension.getExtensionType()))
                .map(extension -> (Double) extension.getProperty("executionTime"))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(0.0);
    }
}
