package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.annotations.MultiInstanced;

@MultiInstanced
public interface AfterAll {
    /**
     * Called once after all tests ran.
     */
    void afterAll();
}
