/*
 * Gathers every suite added, splits the whole list into one bucket per batch and runs only the
 * bucket of the current batch. Each batching process gets its share by doing the same split over
 * the same tests and then picking its own index.
 */
package com.atlassian.paralyzer.atb;

import com.atlassian.paralyzer.api.Runner;
import com.atlassian.paralyzer.api.RunnerExecutionStrategy;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.atb.batching.BatchNumberRetriever;
import com.atlassian.paralyzer.atb.batching.TestBatchingStrategy;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchingExecutionStrategy implements RunnerExecutionStrategy {
	private static final Logger log = LoggerFactory.getLogger(BatchingExecutionStrategy.class);

	private final TestBatchingStrategy batchingStrategy;
	/**
	 * Grows with each addTests call; nothing removes suites from it.
	 */
	private final List<TestSuite> testsList = new ArrayList<>();
	/**
	 * Must be set through addTestRunner before executeTests runs, or the runBatch call fails on
	 * null.
	 */
	private Runner runner;
	
	@Inject
	public BatchingExecutionStrategy(TestBatchingStrategy batchingStrategy) {
		this.batchingStrategy = batchingStrategy;
	}
	
	@Override
	public void addTests(List<TestSuite> tests) {
		testsList.addAll(tests);
	}

	@Override
	public void addTestRunner(Runner runner) {
		this.runner = runner;
	}

	@Override
	public List<TestResult> executeTests() {
		final int numberOfBatches = BatchNumberRetriever.getNumberOfBatches();
		// Batch numbers start at 1, so bucket indexes use currentBatch - 1; with 3 batches, batch
		// 2 runs buckets.get(1).
		final int currentBatch = BatchNumberRetriever.getCurrentBatchNumber(numberOfBatches);
		final List<List<TestSuite>> buckets = batchingStrategy.partitionTests(testsList, numberOfBatches);

		log.info("Tests count: {}", testsList.size());
		log.debug("All tests to partition");
		testsList.forEach(s -> log.debug(s.toString()));

		log.info("Tests in batch count: {}", buckets.get(currentBatch - 1).size());
		log.debug("Tests in my batch");
		buckets.get(currentBatch - 1).forEach(s -> log.debug(s.toString()));

		return runner.runBatch(buckets.get(currentBatch - 1));
	}
}
