/*
 * Builds the time report from each suite's own recorded "ExecutionTime" extension instead of
 * summing the times of its individual results. Saving the report is inherited from the parent
 * collector.
 */
package com.atlassian.paralyzer.atb.batching;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.atb.batching.timeweight.TimeReport;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Named;

public class SuiteBasedTimeWeightsCollector extends TimeWeightsCollector {
    @Inject
    public SuiteBasedTimeWeightsCollector(@Named("atb-report-location-provider") final Supplier<File> reportFileProvider) {
        super(reportFileProvider);
    }

    @Override
    protected List<TimeReport.Suite> getTimeReportSuites(List<TestResult> results) {
        // distinct relies on TestSuite equality, so a suite with many results still gets one
        // report entry.
        return results.stream()
            .map(TestResult::getTestSuite)
            .distinct()
            .map(testSuite ->
                    new TimeReport.Suite(testSuite.getUniqueId(), testSuite.getTestEngineId(),  Double.toString(getExecutionTime(testSuite)))
            )
            .collect(Collectors.toList());
    }

    /**
     * Uses the "time" property of any ExecutionTime extension that has one, cast to Double, and
     * falls back to 0.0 when no such extension exists.
     */
    private Double getExecutionTime(TestSuite suite) {
        return suite.getExtensions().stream()
            .filter(extension -> extension.getExtensionType().equals("ExecutionTime"))
            .map(extension -> (Double) extension.getProperty("time"))
            .filter(Objects::nonNull)
            .findAny()
            .orElse(0.0);
    }

}
