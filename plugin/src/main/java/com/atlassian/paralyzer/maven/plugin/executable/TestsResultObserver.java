/*
 * Counts the results delivered to collectResults for the executable's failure checks. Each call
 * replaces both counts rather than adding to them.
 */
package com.atlassian.paralyzer.maven.plugin.executable;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestResultCollector;

import java.util.List;

public class TestsResultObserver implements TestResultCollector {
    private long testsCount = 0;
    private long failedTestsCount = 0;

    @Override
    public void collectResults(List<TestResult> results) {
        testsCount = results.size();
        failedTestsCount = results.stream().filter(this::isTestFailure).count();
    }

    private boolean isTestFailure(final TestResult result) {
        // Unknown counts as a failure, so unclassified results also fail the build when
        // failOnTestError is set.
        return result.getResult() == TestResult.Result.Failed || result.getResult() == TestResult.Result.Error
                || result.getResult() == TestResult.Result.Unknown;
    }

    public long getTestsCount() {
        return testsCount;
    }

    public long getFailedTestsCount() {
        return failedTestsCount;
    }
}
