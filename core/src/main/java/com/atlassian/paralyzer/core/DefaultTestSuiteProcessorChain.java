/*
 * Holds an ordered list of suite processors. process stacks each processor whose engine predicate
 * accepts the id onto the stream, in list order. The add methods place a processor by index or
 * relative to the first processor of a given class.
 */
package com.atlassian.paralyzer.core;

import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.TestSuiteProcessor;
import com.atlassian.paralyzer.api.TestSuiteProcessorChain;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Ordered list of processors; each one that supports the engine id is applied in turn.
 */
public class DefaultTestSuiteProcessorChain implements TestSuiteProcessorChain {
    private final List<TestSuiteProcessor> processors = new ArrayList<>();

    @Override
    public Stream<TestSuite> process(Stream<TestSuite> stream, String engineId) {
        // Each processor wraps the stream returned by the previous one, so the processors are
        // composed in list order.
        Stream<TestSuite> result = stream;
        for (TestSuiteProcessor processor : processors) {
            // Processors meant for other engines are skipped, so the stream passes them unchanged.
            if (processor.getSupportedEnginePredicate().test(engineId)) {
                result = processor.process(result);
            }
        }
        return result;
    }

    @Override
    public void addProcessorAt(TestSuiteProcessor testSuiteProcessor, int i) {
        // List.add throws IndexOutOfBoundsException when i is below 0 or above the current size.
        processors.add(i, testSuiteProcessor);
    }

    /**
     * Throws IllegalArgumentException when the chain holds no processor of the given class.
     */
    @Override
    public void addProcessorAfter(TestSuiteProcessor testSuiteProcessor, Class<? extends TestSuiteProcessor> classToAttachAfter) {
        // Inserts just after the first match. For example, [A, B] with a new X after A's class
        // gives [A, X, B].
        processors.add(indexOf(classToAttachAfter) + 1, testSuiteProcessor);
    }

    @Override
    public void addProcessorBefore(TestSuiteProcessor testSuiteProcessor, Class<? extends TestSuiteProcessor> classToAttachBefore) {
        // Inserts at the first match's index, pushing that processor and everything after it back
        // one place.
        processors.add(indexOf(classToAttachBefore), testSuiteProcessor);
    }

    @Override
    public void addProcessorAtBegin(TestSuiteProcessor filterProcessor) {
        processors.add(0, filterProcessor);
    }

    @Override
    public void addProcessorAtEnd(TestSuiteProcessor testSuiteProcessor) {
        processors.add(testSuiteProcessor);
    }

    /**
     * isInstance also matches subclasses; only the first match in list order counts.
     */
    private int indexOf(Class<? extends TestSuiteProcessor> processorClass) {
        for (int i = 0; i < processors.size(); i++) {
            if (processorClass.isInstance(processors.get(i))) {
                return i;
            }
        }
        throw new IllegalArgumentException("No processor of " + processorClass + " in the chain");
    }
}
