/*
 * Turns the results of a test run into a time report of per-suite execution times and saves it to
 * the file the injected provider names. collectResults builds the suite entries through the
 * overridable getTimeReportSuites, creates the parent directories and then writes the report. By
 * default a suite's time is the sum of its results' execution times.
 */
package com.atlassian.paralyzer.atb.batching;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestResultCollector;
import com.atlassian.paralyzer.atb.batching.timeweight.TimeReport;
import com.atlassian.paralyzer.atb.batching.timeweight.TimeReports;
import com.atlassian.paralyzer.core.reporting.TestExecutionTimeListener;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeWeightsCollector implements TestResultCollector {
    private static final Logger log = LoggerFactory.getLogger(TimeWeightsCollector.class);

    /**
     * The provider is called again on every collectResults, so each save asks it for the location.
     */
    private final Supplier<File> reportFileProvider;

    @Inject
    public TimeWeightsCollector(@Named("atb-report-location-provider") final Supplier<File> reportFileProvider) {
        this.reportFileProvider = reportFileProvider;
    }

    @Override
    public void collectResults(List<TestResult> results) {
        final TimeReport report = new TimeReport(
                getTimeReportSuites(results)
        );
        final File fileToSave;
        try {
            fileToSave = reportFileProvider.get();
            //noinspection ResultOfMethodCallIgnored
            fileToSave.getParentFile().mkdirs();
            TimeReports.save(report, fileToSave);
        } catch (IOException e) {
            // The IOException is logged and rethrown unchecked, so a failed write stops the caller
            // instead of being lost.
            log.warn("Cannot write ATB report");
            throw new RuntimeException(e);
        }
    }

    /**
     * groupingBy uses a HashMap, so suites come out in map order, not input order. Times are
     * stored as strings; for example, results of 1.5 and 2.0 for one suite give "3.5".
     */
    protected List<TimeReport.Suite> getTimeReportSuites(List<TestResult> results) {
        return results.stream()
                .collect(Collectors.groupingBy(TestResult::getTestSuite))
                .entrySet().stream()
                .map(testSuiteListEntry ->
                    new TimeReport.Suite(testSuiteListEntry.getKey().getUniqueId(), testSuiteListEntry.getKey().getTestEngineId(), Double.toString(testSuiteListEntry
                        .getValue().stream()
                        .mapToDouble(TestExecutionTimeListener::getExecutionTime)
                        .sum()))
                )
                .collect(Collectors.toList());
    }
}
