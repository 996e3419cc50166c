/*
 * Binds the shared JUnit Platform engine to the "JUnit4" id and to the Vintage engine only, so it
 * discovers and runs JUnit 4 style tests alone.
 */
package com.atlassian.paralyzer.engine.junit4;

import com.atlassian.paralyzer.api.engine.LogInterceptor;
import com.atlassian.paralyzer.api.engine.RerunStrategy;
import com.atlassian.paralyzer.engine.JUnitPlatformTestEngine;
import com.google.inject.Inject;

import org.junit.platform.launcher.EngineFilter;

/**
 * Runs JUnit 4 tests on the JUnit Platform's Vintage engine.
 */
public class JUnit4TestEngine extends JUnitPlatformTestEngine {

    /**
     * Guice supplies the log interceptor and rerun strategy.
     */
    @Inject
    public JUnit4TestEngine(LogInterceptor logInterceptor, RerunStrategy rerunStrategy) {
        super("JUnit4", EngineFilter.includeEngines("junit-vintage"), logInterceptor, rerunStrategy);
    }
}
