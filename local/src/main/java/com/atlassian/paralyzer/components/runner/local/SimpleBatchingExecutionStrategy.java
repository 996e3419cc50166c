/*
 * Splits the collected suites into ordered chunks, one chunk per runner, runs each chunk on its
 * runner in turn and joins the results. Suites and runners must both be added before executeTests
 * is called.
 */
package com.atlassian.paralyzer.components.runner.local;

import com.atlassian.paralyzer.api.Runner;
import com.atlassian.paralyzer.api.RunnerExecutionStrategy;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestSuite;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Split list of test suites by runners number and execute them
 */
public class SimpleBatchingExecutionStrategy implements RunnerExecutionStrategy {
    private List<TestSuite> testSuites = new ArrayList<TestSuite>();
    private List<Runner> runners = new ArrayList<Runner>();

    @Override
    public void addTests(List<TestSuite> tests) {
        testSuites.addAll(tests);
    }

    @Override
    public void addTestRunner(Runner runner) {
        runners.add(runner);
    }

    @Override
    public List<TestResult> executeTests() {
        // partition requires a positive size, so an empty suite list still yields chunks of 1
        int chunkSize = Math.max(1, (int) Math.ceil((double) testSuites.size() / runners.size()));

        // With 10 suites and 3 runners the size is ceil(10/3) = 4, giving chunks of 4, 4 and 2.
        // With 5 suites and 4 runners it is 2, giving chunks of 2, 2 and 1, and runner 3 gets
        // nothing. Rounding up keeps the number of chunks no larger than the number of runners
        // when there is at least one runner.
        List<List<TestSuite>> groups = Lists.partition(testSuites, chunkSize);
        List<TestResult> results = new ArrayList<TestResult>();
        // Chunks run one after another, because runBatch returns only after its batch is done.
        for (int i = 0; i < groups.size(); i++) {
            results.addAll(runners.get(i).runBatch(groups.get(i)));
        }
        return results;
    }
}
