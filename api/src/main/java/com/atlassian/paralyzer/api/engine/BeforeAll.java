package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.annotations.MultiInstanced;

@MultiInstanced
public interface BeforeAll {
    /**
     * Called once before any runner is created.
     */
    void beforeAll();
}
