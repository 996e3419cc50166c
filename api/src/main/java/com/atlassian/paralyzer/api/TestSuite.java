package com.atlassian.paralyzer.api;

/**
 * Represents a collection of tests that can be run independently.
 * For example a test class or a set of test methods that need to run in the same context. It should contain all the needed
 * information to reproduce that in another process potentially after serialization
 * There is a one to one relation between TestSuite and TestResult.
 * The engine serializes and sends the test suite to the runner where it is meant to be executed which produces test results
 */
public interface TestSuite extends ExtendableType {

    /**
     * Must let the result be matched back to this suite.
     */
    String getUniqueId();

    String getTestEngineId();

    /**
     * Engine-specific payload, which must survive being serialized to a runner.
     */
    Object getTestEngineSuite();
}
