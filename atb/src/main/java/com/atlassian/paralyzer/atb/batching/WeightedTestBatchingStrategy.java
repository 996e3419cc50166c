/*
 * Splits test suites into a requested number of batches using their predicted weights. Each suite
 * gets a weight from the TestWeightCalculator and is wrapped in a WeightedTest. The list goes to
 * the injected partition strategy, whose weights provider reads the weight field. Each bucket is
 * then unwrapped back into plain suites, and its predicted total is logged.
 */
package com.atlassian.paralyzer.atb.batching;

import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.atb.batching.partition.WeightBasedPartitionStrategy;
import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightedTestBatchingStrategy implements TestBatchingStrategy {
    private static final Logger log = LoggerFactory.getLogger(WeightedTestBatchingStrategy.class);

    private final TestWeightCalculator testWeightCalculator;
    private final WeightBasedPartitionStrategy<WeightedTest> partitionStrategy;

    @Inject
    public WeightedTestBatchingStrategy(TestWeightCalculator testWeightCalculator, WeightBasedPartitionStrategy<WeightedTest> partitionStrategy) {
        this.testWeightCalculator = testWeightCalculator;
        this.partitionStrategy = partitionStrategy;
    }

    @Override
    public List<List<TestSuite>> partitionTests(List<TestSuite> testClasses, int numberOfPartitions) {
        List<WeightedTest> weightedTests = testClasses.stream()
                .map(testClass -> {
                    final long weight = testWeightCalculator.calculateTestWeight(testClass);
                    return new WeightedTest(testClass, weight);
                }).collect(Collectors.toList());

        log.debug("Calculated test weights are {}", weightedTests);

        // The provider is set on every call before partitioning, because the shared strategy
        // instance reads weights through it.
        partitionStrategy.setWeightsProvider(weightedTest -> weightedTest.weight);

        // The number and order of buckets come from the partition strategy; this class only maps
        // them back to suites.
        List<List<WeightedTest>> testBuckets = partitionStrategy.partition(weightedTests, numberOfPartitions);

        {
            // The block keeps the counter local. i is incremented only in the debug call, after
            // the info call has used it, so both lines of one bucket show the same index; Java
            // evaluates that argument even when debug logging is off.
            int i = 0;
            for (List<WeightedTest> bucket : testBuckets) {
                // The total is a sum of calculator weights; it means seconds only if the
                // calculator returns seconds.
                log.info("Bucket {} has {} seconds predicted", i, bucket.stream().mapToLong(wt -> wt.weight).sum());
                log.debug("Bucket {} has {} test classes", i++, bucket.size());
            }
        }

        return testBuckets.stream().map(this::toSuites).collect(Collectors.toList());
    }

    private List<TestSuite> toSuites(List<WeightedTest> bucket) {
        return bucket.stream().map(wt -> wt.testClass).collect(Collectors.toList());
    }

    /**
     * Pairs a suite with its computed weight so the partition strategy can sort and weigh it
     * without calling the calculator again.
     */
    public static class WeightedTest implements Comparable<WeightedTest> {
        final TestSuite testClass;
        final long weight;

        WeightedTest(TestSuite testClass, long weight) {
            this.testClass = testClass;
            this.weight = weight;
        }

        @Override
        public String toString() {
            return testClass.toString() + "(" + weight + ")";
        }

        @Override
        public int compareTo(@Nonnull WeightedTest other) {
            // Orders by weight, then by engine id, then by unique id, so two suites of weight 5
            // are ordered by engine id and a sort gives the same result on every run.
            int compare = Long.compare(weight, other.weight);
            if (compare == 0) {
                compare = testClass.getTestEngineId().compareTo(other.testClass.getTestEngineId());
            }
            if (compare == 0) {
                return testClass.getUniqueId().compareTo(other.testClass.getUniqueId());
            }
            return compare;
        }
    }
}
