package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.TestResult;

/**
 * Decides whether a failed test runs again. By default nothing is rerun.
 */
public interface RerunStrategy {
    /**
     * @param failedResult the result of the last run, Failed or Error
     * @param runs         how many times the test ran so far
     */
    default boolean shouldRerun(TestResult failedResult, int runs) {
        return false;
    }
}
