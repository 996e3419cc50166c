package com.atlassian.paralyzer.core.reporting;

import com.atlassian.paralyzer.api.Extension;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.engine.AfterSuite;
import com.atlassian.paralyzer.api.engine.BeforeSuite;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Times each suite and adds to it an "ExecutionTime" extension whose "time" is the time in
 * seconds, as a Double.
 */
public class SuiteExecutionTimeListener implements BeforeSuite, AfterSuite {
    private final Map<TestSuite, Long> startTimes = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    public void beforeSuite(TestSuite suite) {
        startTimes.put(suite, System.nanoTime());
    }

    /**
     * A suite that never started gets a time of zero.
     */
    @Override
    public void afterSuite(TestSuite suite) {
        final Long start = startTimes.remove(suite);
        final double seconds = start == null ? 0.0 : (System.nanoTime() - start) / 1e9;
        suite.addExtension(new Extension("ExecutionTime", Collections.<String, Object>singletonMap("time", seconds)));
    }
}
