package com.atlassian.paralyzer.core;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestSuite;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Simplest possible result of TestSuite execution.
 * Should be usually used as test proof that test was executed (and logs dropped to logs).
 * In case of a failure of test, no additional information is given.
 */
@Data
@EqualsAndHashCode(of = {"uniqueId", "testEngineId"})
public class SimpleTestResult extends DefaultExtendableType implements TestResult {

    private final String uniqueId;
    private final String testEngineId;
    private final TestSuite testSuite;
    private Result result;
    private String logs;

    /**
     * Basic constructor for test results with prepared id.
     * @param id
     * @param testEngineId
     */
    public SimpleTestResult(final String id, final String testEngineId) {
        this.uniqueId = id;
        this.testEngineId = testEngineId;
        this.testSuite = null;
    }

    public SimpleTestResult(final String id, final String testEngineId, final Result result) {
        this.uniqueId = id;
        this.testEngineId = testEngineId;
        this.result = result;
        this.testSuite = null;
    }

    public SimpleTestResult(final String uniqueId, final String testEngineId, final Result result,
                            final TestSuite testSuite) {
        this.uniqueId = uniqueId;
        this.testEngineId = testEngineId;
        this.testSuite = testSuite;
        this.result = result;
    }

    @Override
    public String toString() {
        return getTestEngineId() + "/" + getUniqueId();
    }
}
