package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.annotations.MultiInstanced;

@MultiInstanced
public interface AfterSuite extends TestEngineBehaviour {
    /**
     * Called after all tests of a suite ran.
     */
    void afterSuite(TestSuite suite);
}
