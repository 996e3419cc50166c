package com.atlassian.paralyzer.api.engine;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.annotations.MultiInstanced;

import java.util.function.Predicate;

/**
 * Hears of the results of the engines whose unique id passes the predicate.
 */
@MultiInstanced
public interface TestEngineListener {
    Predicate<String> getSupportedEnginePredicate();

    /**
     * Called by the engine with each finished test's result.
     */
    void testFinished(TestResult result);
}
