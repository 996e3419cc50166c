/*
 * Binds the batching pieces. The execution strategy splits tests with a weighted strategy that
 * uses time-based weights and greedy partitioning. The weights location and file pattern can be
 * changed through the setters.
 */
package com.atlassian.paralyzer.atb;

import com.atlassian.paralyzer.api.PluginModule;
import com.atlassian.paralyzer.api.RunnerExecutionStrategy;
import com.atlassian.paralyzer.atb.batching.TestBatchingStrategy;
import com.atlassian.paralyzer.atb.batching.TestWeightCalculator;
import com.atlassian.paralyzer.atb.batching.WeightedTestBatchingStrategy;
import com.atlassian.paralyzer.atb.batching.partition.GreedyPartition;
import com.atlassian.paralyzer.atb.batching.partition.WeightBasedPartitionStrategy;
import com.atlassian.paralyzer.atb.batching.timeweight.TimeWeightCalculator;
import com.google.inject.TypeLiteral;

public class TestBatchingPlugin extends PluginModule {
	private String testWeightsLocation = "target/reports/atb/";
	/**
	 * A regular expression for file names, matching for example "Foo-weights.xml".
	 */
	private String testWeightsFilesPattern = ".*-weights.xml";

	@Override
	protected void configure() {
		bind(RunnerExecutionStrategy.class).to(BatchingExecutionStrategy.class);
		bind(TestBatchingStrategy.class).to(WeightedTestBatchingStrategy.class);
		// The lambda reads both fields on each provision, so a setter called after configure still
		// affects calculators built later.
		bind(TestWeightCalculator.class).toProvider(() -> new TimeWeightCalculator(testWeightsLocation, testWeightsFilesPattern));
		// TypeLiteral keeps the generic parameter, so this binding matches only a
		// WeightBasedPartitionStrategy of WeightedTest.
		bind(new TypeLiteral<WeightBasedPartitionStrategy<WeightedTestBatchingStrategy.WeightedTest>>(){}).toProvider(GreedyPartition::new);
	}

	public void setTestWeightsLocation(String testWeightsLocation) {
		this.testWeightsLocation = testWeightsLocation;
	}

	public void setTestWeightsFilesPattern(String testWeightsFilesPattern) {
		this.testWeightsFilesPattern = testWeightsFilesPattern;
	}

}
