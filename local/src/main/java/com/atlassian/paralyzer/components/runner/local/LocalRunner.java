/*
 * Runs test suites one after another in the calling thread, giving each suite to the test engine
 * whose unique id matches the suite's engine id. runBatch wraps the work in Working and Ready
 * status notifications. It passes every result to the result listeners as it is produced, then
 * returns all results in suite order. Status listeners are told Ready as soon as they register.
 */
package com.atlassian.paralyzer.components.runner.local;

import com.atlassian.paralyzer.api.Runner;
import com.atlassian.paralyzer.api.RunnerStatusListener;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestResultListener;
import com.atlassian.paralyzer.api.TestSuite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local test runner: executes each suite with the matching test engine in the calling thread and
 * reports to its listeners.
 */
public class LocalRunner implements Runner {
    private static final Logger log = LoggerFactory.getLogger(LocalRunner.class);

    /**
     * Id given by the creator; LocalRunnerConnector numbers its runners from 0 upward.
     */
    private final int id;
    /**
     * The same set is shared by every runner made by one connector; this class only reads it to
     * look up engines.
     */
    private final Set<TestEngine> testEngines;
    private final List<RunnerStatusListener> statusListeners = new ArrayList<RunnerStatusListener>();
    private final List<TestResultListener> resultListeners = new ArrayList<TestResultListener>();

    public LocalRunner(int id, Set<TestEngine> testEngines) {
        log.debug("Started local test runner with id {}", id);
        this.id = id;
        this.testEngines = testEngines;
    }


    @Override
    public int getId() {
        return id;
    }

    @Override
    public void addTestResultListener(TestResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    public void addRunnerStatusListener(RunnerStatusListener listener) {
        // A new status listener hears Ready at once, before it joins the list, so it learns the
        // idle state without waiting for a batch to finish.
        listener.statusChanged(RunnerStatusListener.Status.Ready);
        statusListeners.add(listener);
    }

    @Override
    public List<TestResult> runBatch(List<TestSuite> testSuites) {
        log.debug("Send status change to Working");
        statusListeners.forEach((runnerStatusListener) -> runnerStatusListener.statusChanged(RunnerStatusListener.Status.Working));
        log.debug("Run tests");
        // The stream is sequential, so a suite runs, its results go through peek to the listeners,
        // and only then does the next suite start; with suites A and B, listeners see A's results
        // before B executes.
        List<TestResult> results = testSuites
                .stream()
                .flatMap(this::runTestSuite)
                .peek((testResult) -> {
                    resultListeners.forEach((testResultListener) -> {
                        log.debug("Send test result to {}", testResultListener);
                        testResultListener.processResult(testResult);
                    });
                })
                .collect(Collectors.toList());
        log.debug("Send status change to Ready");
        statusListeners.forEach((runnerStatusListener) -> runnerStatusListener.statusChanged(RunnerStatusListener.Status.Ready));
        return results;
    }


    private Stream<TestResult> runTestSuite(TestSuite testSuite) {
        // If several engines share the suite's id, findAny may return any one of them.
        final Optional<TestEngine> optionalTestEngine = testEngines
                .stream()
                .filter((testEngine) -> testEngine.getUniqueId().equals(testSuite.getTestEngineId()))
                .findAny();
        if (optionalTestEngine.isPresent()) {
            // Each suite goes to its engine in its own single-element list, so a batch makes one
            // runTests call per suite.
            return optionalTestEngine
                    .get()
                    .runTests(Collections.singletonList(testSuite))
                    .stream();
        } else {
            // A suite with no matching engine is logged and adds no results, and the rest of the
            // batch still runs.
            log.warn("No test engine found for {}", testSuite);
            return Stream.empty();
        }
    }

}
