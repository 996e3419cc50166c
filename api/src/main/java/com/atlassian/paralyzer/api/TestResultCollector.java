package com.atlassian.paralyzer.api;

import com.atlassian.paralyzer.api.annotations.MultiInstanced;

import java.util.List;

/**
 * collects the result at the end.
 */
@MultiInstanced
public interface TestResultCollector {
    /**
     * Called with the results from an engine once the run ends.
     */
    void collectResults(List<TestResult> resultsFromEngine);
}
