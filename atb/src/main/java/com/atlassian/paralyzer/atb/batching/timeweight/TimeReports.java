/*
 * Loads JSON timing reports into one in-memory table of milliseconds per suite, keyed by suite
 * name plus engine, and answers lookups for TestSuite objects using the same key. The create
 * methods parse each file with Gson into TimeReport objects, and the private constructor flattens
 * their suites into the map. A JSON syntax error in any file yields an empty table rather than a
 * failure. save writes one report back as pretty-printed JSON.
 */
package com.atlassian.paralyzer.atb.batching.timeweight;

import com.atlassian.paralyzer.api.TestSuite;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeReports {

    private static final Logger log = LoggerFactory.getLogger(TimeReports.class);

    /**
     * When several reports hold the same name and engine, the report read later overwrites the
     * earlier entry.
     */
    private final Map<SuiteId, Long> times = new ConcurrentHashMap<>();

    private TimeReports(Collection<TimeReport> reports) {
        // A report whose suite list is absent from the JSON contributes no entries.
        reports.forEach(report -> getSuitesOrEmpty(report)
                .forEach(suite -> times.put(convertSuiteToId(suite), parseMillis(suite.getTimeSeconds()))));
    }

    private List<TimeReport.Suite> getSuitesOrEmpty(TimeReport report) {
        if (report.getSuites() != null) {
            return report.getSuites();
        }
        return Collections.<TimeReport.Suite>emptyList();
    }

    /**
     * Parses with a fixed dot-decimal number format, the form the collectors write whatever the
     * default locale, so "1.5" gives 1500 and "0.0004" gives 0.
     */
    private static long parseMillis(String timeStr) {
        try {
            // The value passes through float and the cast truncates toward zero, so fractions of a
            // millisecond are dropped.
            return (long) (1000 * DecimalFormat.getNumberInstance(Locale.ROOT).parse(timeStr).floatValue());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static TimeReports createEmpty() {
        return new TimeReports(Collections.emptyList());
    }

    public static TimeReports create(File[] reportFiles) throws IOException {
        Collection<TimeReport> reports = Lists.newArrayList();
        Gson gson = new Gson();
        try {
            for (File reportFile : reportFiles) {
            TimeReport timeReport = gson.fromJson(Files.asCharSource(reportFile, StandardCharsets.UTF_8).read(), TimeReport.class);
                // An empty file or a JSON null reads as null and holds no suites.
                if (timeReport != null) {
                    reports.add(timeReport);
                }
            }

            return new TimeReports(reports);
        } catch (JsonSyntaxException e) {
            log.warn("Error during report reading", e);
            return new TimeReports(Collections.emptyList());
        }
    }

    public static void save(TimeReport report, File file) throws IOException {
        try (FileWriter fileWriter = new FileWriter(file)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(report, fileWriter);
        }
    }

    @Data
    @AllArgsConstructor
    static class SuiteId {
        String name;
        String engine;
    }

    private SuiteId convertSuiteToId(TimeReport.Suite suite) {
        return new SuiteId(suite.getName(), suite.getEngine());
    }

    public Long getAverageTestTime(TestSuite suite) {
        return times.get(convertSuiteToId(suite));
    }

    /**
     * Uses the TestSuite unique id as the name, so a report's suite name must equal that id to
     * match.
     */
    private SuiteId convertSuiteToId(TestSuite suite) {
        return new SuiteId(suite.getUniqueId(), suite.getTestEngineId());
    }

    /**
     * Sums every stored time in milliseconds and gives 0 when the table is empty.
     */
    public Long getAllTime() {
        return times.values().stream().mapToLong(value -> value).sum();
    }
}
