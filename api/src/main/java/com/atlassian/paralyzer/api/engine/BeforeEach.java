package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.annotations.MultiInstanced;

@MultiInstanced
public interface BeforeEach extends TestEngineBehaviour {
    /**
     * Called when a test starts, with its result whose outcome is still Unknown.
     */
    void beforeEach(TestResult result);
}
