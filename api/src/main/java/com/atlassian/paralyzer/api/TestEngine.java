package com.atlassian.paralyzer.api;

import com.atlassian.paralyzer.api.annotations.MultiInstanced;
import com.atlassian.paralyzer.api.engine.TestEngineBehaviour;
import com.atlassian.paralyzer.api.engine.TestEngineListener;
import com.atlassian.paralyzer.api.engine.UnsupportedBehaviour;

import java.util.List;

/**
 * The main piece of parallelized testing. It is responsible for
 * - providing information about tests to run
 * - running the tests
 * - reporting the test results
 */
@MultiInstanced
public interface TestEngine {

    /**
     * Id that suites and results carry in getTestEngineId to find their engine.
     */
    String getUniqueId();

    List<TestSuite> discoverTests(TestDiscoveryRequest testDiscoveryRequest);

    /**
     * Runs suites this engine discovered and returns their results.
     */
    List<TestResult> runTests(List<TestSuite> testsToRun);

    void addListener(TestEngineListener testEngineListener);

    void removeListener(TestEngineListener testEngineListener);
    /**
     * Removes listeners by class instead of by instance.
     */
    void removeListener(Class<? extends TestEngineListener> testEngineListenerClass);

    /**
     * Throws UnsupportedBehaviour when the engine cannot take the given behaviour.
     */
    void addBehaviour(TestEngineBehaviour testEngineBehaviour) throws UnsupportedBehaviour;
}
