/*
 * Runner with a numeric id that runs a batch of suites, returns results and notifies result and
 * status listeners.
 */
package com.atlassian.paralyzer.api;

import java.util.List;

public interface Runner {

    int getId();

    void addTestResultListener(TestResultListener listener);

    void addRunnerStatusListener(RunnerStatusListener runnerStatusListener);

    List<TestResult> runBatch(List<TestSuite> batch);
}
