package com.atlassian.paralyzer.atb.batching;

import com.atlassian.paralyzer.api.TestSuite;

/**
 * Given TestClass, return its weight, where larger weights
 * indicate that the test takes longer to execute.
 */
public interface TestWeightCalculator {
    /**
     * Weights are compared and summed as long values by the partitioning.
     */
    public long calculateTestWeight(TestSuite testClass);
}
