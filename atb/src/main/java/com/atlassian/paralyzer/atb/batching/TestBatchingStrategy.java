package com.atlassian.paralyzer.atb.batching;

import com.atlassian.paralyzer.api.TestSuite;

import java.util.List;

/**
 * Decides which tests belong to which build.
 */
public interface TestBatchingStrategy {
    /**
     * Split tests for a given number of buckets.
     *
     * @param testClasses the list of test cases to split
     * @param numberOfPartitions the number of parts in which split tests into
     * @return tests split into a list (size: specified number of batches) of collections (each inner collection contains tests that fall for specific batch)
     */
    List<List<TestSuite>> partitionTests(List<TestSuite> testClasses, int numberOfPartitions);
}
