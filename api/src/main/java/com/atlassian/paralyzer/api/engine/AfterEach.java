package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.annotations.MultiInstanced;

@MultiInstanced
public interface AfterEach extends TestEngineBehaviour {
    /**
     * Called when a test ends, with its filled-in result.
     */
    void afterEach(TestResult result);
}
