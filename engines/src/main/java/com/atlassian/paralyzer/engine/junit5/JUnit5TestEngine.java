package com.atlassian.paralyzer.engine.junit5;

import com.atlassian.paralyzer.api.engine.LogInterceptor;
import com.atlassian.paralyzer.api.engine.RerunStrategy;
import com.atlassian.paralyzer.engine.JUnitPlatformTestEngine;

import org.junit.platform.launcher.EngineFilter;

/**
 * Runs tests on every JUnit Platform engine on the classpath, or on all but the Vintage engine
 * after {@link #excludeVintage()}.
 */
public class JUnit5TestEngine extends JUnitPlatformTestEngine {

    public JUnit5TestEngine(LogInterceptor logInterceptor, RerunStrategy rerunStrategy) {
        super("JUnit5", null, logInterceptor, rerunStrategy);
    }

    /**
     * Leaves JUnit 4 tests to the JUnit 4 engine, so that each test runs once.
     */
    public JUnit5TestEngine excludeVintage() {
        setEngineFilter(EngineFilter.excludeEngines("junit-vintage"));
        return this;
    }
}
