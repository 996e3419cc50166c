/*
 * Weighs test suites for batching by their recorded run times. At construction it lists the files
 * in a directory whose names match a regex, and loads them through TimeReports. Each weight
 * request then looks up the suite's stored milliseconds. Suites with no recorded time get a weight
 * of 1, so they still count in a batch.
 */
package com.atlassian.paralyzer.atb.batching.timeweight;

import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.atb.batching.TestWeightCalculator;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeWeightCalculator implements TestWeightCalculator {
    private static final Logger log = LoggerFactory.getLogger(TimeWeightCalculator.class);

    private final TimeReports timeReports;

    /**
     * The reports are read once, here, and every later weight lookup uses that loaded table.
     */
    public TimeWeightCalculator(String location, String pattern) {
        timeReports = getTimeReports(location, pattern);
    }

    @Override
    public long calculateTestWeight(TestSuite testSuite) {
        Long averageTestTimeForSuite = timeReports.getAverageTestTime(testSuite);
        if (averageTestTimeForSuite != null) {
            log.debug("Average test time for {} is {}", testSuite.toString(), averageTestTimeForSuite);
            return averageTestTimeForSuite;
        } else {
            log.debug("No average test time found for class {}", testSuite.toString());
            // A fallback of 1 keeps suites without timing data nonzero but very light compared
            // with timed suites.
            return 1;
        }
    }

    private TimeReports getTimeReports(String location, String pattern) {
        // A null location or pattern is rejected with IllegalArgumentException.
        if (location != null && pattern != null) {
            try {
                // String.matches applies the pattern to the whole file name, not a substring.
                // listFiles returns null when the location is not a readable directory.
                File[] resources = new File(location).listFiles(pathname -> pathname.getName().matches(pattern));
                if (resources == null || resources.length == 0) {
                    log.info("No resources found matching path " + location);
                    return TimeReports.createEmpty();
                }
                log.info("Read {} JUnit test reports from {}", resources.length, location);
                return TimeReports.create(resources);
            } catch (IOException e) {
                // I/O failures while reading report files are rethrown unchecked.
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Total of all recorded suite times in milliseconds.
     */
    public Long getAllTime() {
        return timeReports.getAllTime();
    }
}
