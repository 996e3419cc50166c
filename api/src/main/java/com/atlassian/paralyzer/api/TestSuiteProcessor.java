package com.atlassian.paralyzer.api;

import com.atlassian.paralyzer.api.annotations.MultiInstanced;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Used to implement test suite customizations: filtering, converting ...
 */
@MultiInstanced
public interface TestSuiteProcessor {
    /**
     * The processor applies only to engines whose id passes this predicate.
     */
    Predicate<String> getSupportedEnginePredicate();

    /**
     * Can filter, convert or reorder the suite stream.
     */
    Stream<TestSuite> process(Stream<TestSuite> stream);
}
