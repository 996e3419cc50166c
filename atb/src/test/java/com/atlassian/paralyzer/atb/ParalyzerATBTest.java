/*
 * Runs ParalyzerATB end to end on the JUnit fixture classes and checks four behaviours. Executing
 * runs each test once, tells the engine listeners, and writes Surefire XML plus a JSON time
 * report. Discovery only lists suites. The batch properties split suites into disjoint shares
 * weighted by an earlier time report. A test filter, whether set directly or through plugin
 * settings, stops suites from running. Every ATB built by newAtb appends to the shared ran list,
 * and the batch system properties are cleared after each test.
 */
package com.atlassian.paralyzer.atb;

import com.atlassian.paralyzer.api.TestDiscoveryRequest;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestResultListener;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.engine.TestEngineListener;
import com.atlassian.paralyzer.atb.batching.BatchNumberRetriever;
import com.atlassian.paralyzer.atb.batching.timeweight.TimeReport;
import com.atlassian.paralyzer.core.ParalyzerCore;
import com.atlassian.paralyzer.engine.fixtures.JUnit4Fixture;
import com.atlassian.paralyzer.engine.fixtures.JUnit5Fixture;
import com.atlassian.paralyzer.engine.fixtures.flaky.FlakyFixture;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParalyzerATBTest {
    private static final String J5 = JUnit5Fixture.class.getName();
    private static final String J4 = JUnit4Fixture.class.getName();
    private static final String FLAKY = FlakyFixture.class.getName();

    @TempDir
    Path dir;

    private final List<String> ran = new ArrayList<>();

    /**
     * System properties are global to the JVM, so a batch number left set by the batching test
     * would split the suites of every test that runs after it.
     */
    @AfterEach
    void clearBatchProperties() {
        System.clearProperty(BatchNumberRetriever.NUMBER_OF_BATCHES_PROPERTY);
        System.clearProperty(BatchNumberRetriever.CURRENT_BATCH_NUMBER_PROPERTY);
    }

    @Test
    void executeRunsEachTestOnceAndWritesTheReports() throws Exception {
        final ParalyzerATB atb = newAtb("report.json");
        final List<TestResult> heard = new ArrayList<>();
        // This listener receives results directly from the engines, separately from the
        // TestResultListener that newAtb adds.
        atb.addPluginObject(new TestEngineListener() {
            @Override
            public Predicate<String> getSupportedEnginePredicate() {
                // The ids "JUnit4" and "JUnit5" seen in the assertions both pass this predicate,
                // so the listener should hear both engines.
                return id -> id.startsWith("JUnit");
            }

            @Override
            public void testFinished(TestResult result) {
                heard.add(result);
            }
        });

        atb.execute(fixtures());

        // Sorting makes the check independent of run order. The disabled JUnit 5 test appears
        // here, so ignored tests reach the result listener too.
        assertEquals(List.of("JUnit4/" + J4 + "#passesInJUnit4", "JUnit5/" + J5 + "#disabled()", "JUnit5/" + J5 + "#errs()",
                "JUnit5/" + J5 + "#fails()", "JUnit5/" + J5 + "#passes()"), ran.stream().sorted().collect(Collectors.toList()));
        // Five results for five runs means the engine listener hears every test exactly once,
        // including the ignored one.
        assertEquals(5, heard.size());
        // The four JUnit 5 tests are disabled, errs, fails and passes, all counted in one
        // testsuite element.
        assertTrue(Files.readString(dir.resolve("reports/TEST-" + J5 + ".xml")).contains("tests=\"4\""));
        assertTrue(Files.isRegularFile(dir.resolve("reports/TEST-" + J4 + ".xml")));
        final TimeReport report = new Gson().fromJson(Files.readString(dir.resolve("atb/report.json")), TimeReport.class);
        assertEquals(Set.of("JUnit5/" + J5, "JUnit4/" + J4), report.getSuites().stream()
                .map(suite -> suite.getEngine() + "/" + suite.getName()).collect(Collectors.toSet()));
        // Times are stored as strings, so they are parsed before checking that each suite took
        // measurable time.
        report.getSuites().forEach(suite -> assertTrue(Double.parseDouble(suite.getTimeSeconds()) > 0));
    }

    @Test
    void discoverReturnsTheSuitesAndRunsNothing() {
        final ParalyzerATB atb = newAtb("report.json");

        final Set<String> suites = atb.discover(fixtures()).stream().map(Object::toString).collect(Collectors.toSet());

        assertEquals(Set.of("JUnit5/" + J5, "JUnit4/" + J4), suites);
        assertTrue(ran.isEmpty());
        // Discovery must not create the reports directory, which shows that no collector ran.
        assertFalse(Files.exists(dir.resolve("reports")));
    }

    @Test
    void batchesTakeDisjointSharesWeightedByAnEarlierTimeReport() throws Exception {
        Files.createDirectories(dir.resolve("weights"));
        // The weights are J5 100, FLAKY 90 and J4 1. The expected split is 100 against 90 + 1 =
        // 91, the most even split of three suites into two batches.
        Files.writeString(dir.resolve("weights/last-weights.json"), new Gson().toJson(new TimeReport(List.of(
                new TimeReport.Suite(J5, "JUnit5", "100.0"), new TimeReport.Suite(FLAKY, "JUnit5", "90.0"),
                new TimeReport.Suite(J4, "JUnit4", "1.0")))), StandardCharsets.UTF_8);
        System.setProperty(BatchNumberRetriever.NUMBER_OF_BATCHES_PROPERTY, "2");

        final Set<String> first = runBatch(1);
        final Set<String> second = runBatch(2);

        // Comparing a set of sets accepts either batch number taking either share, as long as the
        // shares are disjoint and cover all three suites.
        assertEquals(Set.of(Set.of(J5), Set.of(FLAKY, J4)), Set.of(first, second));

        // The report's dot-decimal times read the same in a locale whose decimal separator is a comma.
        final Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // With weights 1.25, 10 and 9 the split is {FLAKY} = 10 against {J5, J4} = 10.25. That
            // result holds only if "1.25" is read as one and a quarter under the German locale.
            Files.writeString(dir.resolve("weights/last-weights.json"), new Gson().toJson(new TimeReport(List.of(
                    new TimeReport.Suite(J5, "JUnit5", "1.25"), new TimeReport.Suite(FLAKY, "JUnit5", "10.0"),
                    new TimeReport.Suite(J4, "JUnit4", "9.0")))), StandardCharsets.UTF_8);
            assertEquals(Set.of(Set.of(FLAKY), Set.of(J5, J4)), Set.of(runBatch(1), runBatch(2)));
        } finally {
            // The default locale is global, so it is restored even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    void suitesRejectedByTheTestFilterDoNotRun() throws Exception {
        final ParalyzerATB atb = newAtb("report.json");
        atb.setTestsFilter(suite -> !suite.getUniqueId().equals(J4));
        atb.execute(fixtures());
        assertEquals(Set.of(J5), ranSuites());

        // Drops the records of the first run so that only the plugin-configured run is checked.
        ran.clear();
        final ParalyzerCore core = new ParalyzerCore();
        final AutomateTestBatchingPlugin plugin = new AutomateTestBatchingPlugin();
        // The plugin receives the filter by class name through its settings, not as an instance,
        // alongside the report locations.
        plugin.setPluginSettings(Map.of("mavenPluginActivation", "true", "testFilter", OnlyJUnit4.class.getName(),
                "surefireReportsLocation", dir.resolve("reports").toString(), "atbReportLocation", dir.resolve("atb/filtered.json").toString()));
        core.addPluginModule(plugin);
        // This listener records only the unique id, with no engine prefix; ranSuites still copes
        // because it starts after the first slash, or at index 0 when there is none.
        core.addPluginObject((TestResultListener) result -> ran.add(result.getUniqueId()));
        core.execute(fixtures());
        assertEquals(Set.of(J4), ranSuites());
    }

    /**
     * This class is named in the plugin settings; it keeps only the JUnit 4 fixture suite.
     */
    public static class OnlyJUnit4 implements Predicate<TestSuite> {
        @Override
        public boolean test(TestSuite suite) {
            return suite.getUniqueId().equals(J4);
        }
    }

    /**
     * Each batch gets a fresh ATB with its own report file under atb/, so nothing it writes
     * matches the weights pattern.
     */
    private Set<String> runBatch(int batch) throws Exception {
        ran.clear();
        System.setProperty(BatchNumberRetriever.CURRENT_BATCH_NUMBER_PROPERTY, Integer.toString(batch));
        final ParalyzerATB atb = newAtb("batch" + batch + ".json");
        // Points the weighting at the weights directory; the regex matches last-weights.json.
        atb.setReportsLocation(dir.resolve("weights").toString(), ".*-weights\\.json");
        // Adds FlakyFixture so that three suites share the two batches.
        atb.execute(fixtures().addClassSelector(FlakyFixture.class));
        return ranSuites();
    }

    private Set<String> ranSuites() {
        // Cuts the suite id out of a recorded id. For example, "JUnit4/X#passesInJUnit4" gives
        // "X", and "X#passes" gives "X" because indexOf('/') + 1 is 0.
        return ran.stream().map(id -> id.substring(id.indexOf('/') + 1, id.indexOf('#'))).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Reports go under reports/, and the time report goes to atb/<reportName>. The listener
     * records results as engineId/uniqueId.
     */
    private ParalyzerATB newAtb(String reportName) {
        final ParalyzerATB atb = new ParalyzerATB();
        atb.setSurefireReportsLocation(dir.resolve("reports").toString());
        atb.setReportOutputFile(dir.resolve("atb").resolve(reportName).toString());
        atb.addPluginObject((TestResultListener) result -> ran.add(result.getTestEngineId() + "/" + result.getUniqueId()));
        return atb;
    }

    /**
     * Builds a new request on each call, so the FlakyFixture selector that runBatch adds never
     * leaks into other runs.
     */
    private static TestDiscoveryRequest fixtures() {
        return new TestDiscoveryRequest().addClassSelector(JUnit5Fixture.class).addClassSelector(JUnit4Fixture.class);
    }
}
