/*
 * Ordered chain of processors applied to a stream of test suites for one engine id; processors can
 * be inserted at an index, next to another processor's class, or at either end.
 */
package com.atlassian.paralyzer.api;

import java.util.stream.Stream;

public interface TestSuiteProcessorChain {
    Stream<TestSuite> process(Stream<TestSuite> stream, String engineId);

    void addProcessorAt(TestSuiteProcessor testSuiteProcessor, int i);

    void addProcessorAfter(TestSuiteProcessor testSuiteProcessor, Class<? extends TestSuiteProcessor> classToAttachAfter);

    void addProcessorBefore(TestSuiteProcessor testSuiteProcessor, Class<? extends TestSuiteProcessor> classToAttachBefore);

    void addProcessorAtBegin(TestSuiteProcessor filterProcessor);

    void addProcessorAtEnd(TestSuiteProcessor testSuiteProcessor);
}
