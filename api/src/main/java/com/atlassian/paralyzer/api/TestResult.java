package com.atlassian.paralyzer.api;

/**
 * After a test is executed, a result is generated. It should contain all the needed information
 * to reconstruct test results in the originating test Engine
 */
public interface TestResult extends ExtendableType {

    /**
     * Pairs with the suite id; there is one result per test suite.
     */
    String getUniqueId();

    String getTestEngineId();

    /**
     * Unknown covers results that were never set to a definite outcome.
     */
    Result getResult();

    void setResult(Result result);

    String getLogs();

    void setLogs(String logs);

    TestSuite getTestSuite();

    public enum Result {
        Passed,
        Failed,
        Ignored,
        Error,
        Unknown
    }
}
