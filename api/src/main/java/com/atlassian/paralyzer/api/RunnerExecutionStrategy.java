/*
 * Takes test suites and runners first, then runs the suites on those runners and returns their
 * results.
 */
package com.atlassian.paralyzer.api;

import java.util.List;

public interface RunnerExecutionStrategy {
    void addTests(List<TestSuite> testsToRun);

    void addTestRunner(Runner testRunner);

    List<TestResult> executeTests();
}
