package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.annotations.MultiInstanced;

@MultiInstanced
public interface BeforeSuite extends TestEngineBehaviour {
    /**
     * Called before the tests of a suite run.
     */
    void beforeSuite(TestSuite suite);
}
