/*
 * Exercises the JUnit 4 and JUnit 5 engines through the real platform launcher against fixture
 * classes. One test checks a single run's outcomes, captured logs, behaviour extensions and
 * listener calls. Another checks which fixture classes each selector kind and engine filter
 * discover. A third shows that the rerun strategy turns a flaky failure into a pass.
 */
package com.atlassian.paralyzer.engine;

import com.atlassian.paralyzer.api.TestDiscoveryRequest;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.engine.RerunStrategy;
import com.atlassian.paralyzer.api.engine.TestEngineBehaviour;
import com.atlassian.paralyzer.api.engine.TestEngineListener;
import com.atlassian.paralyzer.api.engine.UnsupportedBehaviour;
import com.atlassian.paralyzer.core.ConsoleLogInterceptor;
import com.atlassian.paralyzer.core.reporting.SuiteExecutionTimeListener;
import com.atlassian.paralyzer.core.reporting.TestExecutionTimeListener;
import com.atlassian.paralyzer.engine.fixtures.JUnit4Fixture;
import com.atlassian.paralyzer.engine.fixtures.JUnit5Fixture;
import com.atlassian.paralyzer.engine.fixtures.flaky.FlakyFixture;
import com.atlassian.paralyzer.engine.junit4.JUnit4TestEngine;
import com.atlassian.paralyzer.engine.junit5.JUnit5TestEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JUnitEnginesTest {
    /**
     * The fixtures package as a regex, with dots escaped, because the package selector embeds it
     * in a class-name pattern.
     */
    private static final String FIXTURES = "com\\.atlassian\\.paralyzer\\.engine\\.fixtures";

    /**
     * Leaves every strategy method at its default; the rerun test expects one Failed result with
     * it, so it grants no reruns.
     */
    private final RerunStrategy noRerun = new RerunStrategy() {
    };

    @Test
    void runTestsReportsEachOutcomeWithLogsBehavioursAndListeners() {
        // Vintage is excluded so the JUnit 5 engine does not also run JUnit 4 tests.
        final JUnit5TestEngine engine = new JUnit5TestEngine(new ConsoleLogInterceptor(), noRerun).excludeVintage();
        // These behaviours add the DetailedInfo extension to each result and a time property to
        // the suite, which are checked further down.
        engine.addBehaviour(new TestExecutionTimeListener());
        engine.addBehaviour(new SuiteExecutionTimeListener());
        final List<TestResult> heard = new ArrayList<>();
        final Listener listener = new Listener(heard);
        engine.addListener(listener);
        final List<TestSuite> suites = engine.discoverTests(new TestDiscoveryRequest().addClassSelector(JUnit5Fixture.class));

        final List<TestResult> results = engine.runTests(suites);

        final Map<String, TestResult> byId = new TreeMap<>();
        results.forEach(result -> byId.put(result.getUniqueId(), result));
        final String prefix = JUnit5Fixture.class.getName() + "#";
        assertEquals(TestResult.Result.Passed, byId.get(prefix + "passes()").getResult());
        assertEquals(TestResult.Result.Failed, byId.get(prefix + "fails()").getResult());
        assertEquals(TestResult.Result.Error, byId.get(prefix + "errs()").getResult());
        // A disabled test reaches the engine through executionSkipped and is reported as Ignored.
        assertEquals(TestResult.Result.Ignored, byId.get(prefix + "disabled()").getResult());
        // Exactly four results, so no test is reported twice.
        assertEquals(4, byId.size());
        assertTrue(byId.get(prefix + "passes()").getLogs().contains("hello from passes"));
        assertTrue(byId.get(prefix + "fails()").getLogs().contains("expected failure"));
        results.forEach(result -> {
            // Every result points at the very suite object that discovery returned.
            assertSame(suites.get(0), result.getTestSuite());
            assertEquals("JUnit5", result.getTestEngineId());
            assertEquals("DetailedInfo", result.getExtensions().get(0).getExtensionType());
        });
        assertTrue((Double) suites.get(0).getExtensions().get(0).getProperty("time") > 0);
        // The listener heard the same results as were returned, in the same order.
        assertEquals(results, heard);

        // Removing by class stops the listener, so the second run leaves the count at 4.
        engine.removeListener(Listener.class);
        engine.runTests(suites);
        assertEquals(4, heard.size());
        // A behaviour that implements none of the four hook types is rejected.
        assertThrows(UnsupportedBehaviour.class, () -> engine.addBehaviour(new TestEngineBehaviour() {
        }));
    }

    @Test
    void discoverySelectorsAndEngineSplit() {
        final JUnit5TestEngine junit5 = new JUnit5TestEngine(new ConsoleLogInterceptor(), noRerun).excludeVintage();
        final JUnit4TestEngine junit4 = new JUnit4TestEngine(new ConsoleLogInterceptor(), noRerun);
        final String all = String.join(",", JUnit4Fixture.class.getName(), JUnit5Fixture.class.getName(), FlakyFixture.class.getName());

        // A recursive package search with Vintage excluded finds JUnit5Fixture and FlakyFixture,
        // which sits in a subpackage, but not JUnit4Fixture.
        assertEquals(JUnit5Fixture.class.getName() + "," + FlakyFixture.class.getName(),
                ids(junit5, new TestDiscoveryRequest().addPackageSelector(FIXTURES)));
        // The non-recursive search stops at the package itself, so FlakyFixture drops out.
        assertEquals(JUnit5Fixture.class.getName(), ids(junit5, new TestDiscoveryRequest().addPackageSelector(FIXTURES, false)));
        // The Vintage-only engine finds only the JUnit 4 fixture.
        assertEquals(JUnit4Fixture.class.getName(), ids(junit4, new TestDiscoveryRequest().addPackageSelector(FIXTURES)));
        // The string class selector matches by name pattern, and the unknown custom selector adds
        // nothing.
        assertEquals(FlakyFixture.class.getName(), ids(junit5, new TestDiscoveryRequest().addClassSelector(".*Flaky.*")
                .addCustomSelector("unknown", "ignored")));
        // The unfiltered JUnit 5 engine sees all three classes, and JUnit4Fixture, matched by two
        // selectors, still gives one suite.
        assertEquals(all, ids(new JUnit5TestEngine(new ConsoleLogInterceptor(), noRerun), new TestDiscoveryRequest()
                .addClassSelector(JUnit4Fixture.class).addPackageSelector(FIXTURES)));
        assertTrue(ids(junit5, new TestDiscoveryRequest().addClasspathSelector()).contains(FlakyFixture.class.getName()));
        assertEquals("JUnit4", junit4.discoverTests(new TestDiscoveryRequest().addClassSelector(JUnit4Fixture.class)).get(0).getTestEngineId());
    }

    @Test
    void aFailedTestRunsAgainWhileTheStrategyAllows() {
        // Allows one rerun: runs 1 gives true, runs 2 gives false.
        final RerunStrategy oneRerun = new RerunStrategy() {
            @Override
            public boolean shouldRerun(TestResult failedResult, int runs) {
                return runs < 2;
            }
        };
        assertEquals(List.of(TestResult.Result.Failed), runFlaky(noRerun));
        // The test expects the flaky fixture to fail on its first run and pass on its second.
        assertEquals(List.of(TestResult.Result.Passed), runFlaky(oneRerun));
    }

    private static List<TestResult.Result> runFlaky(RerunStrategy strategy) {
        // The run counter is static and shared, so it is reset before each engine run.
        FlakyFixture.RUNS.set(0);
        final JUnit5TestEngine engine = new JUnit5TestEngine(new ConsoleLogInterceptor(), strategy);
        return engine.runTests(engine.discoverTests(new TestDiscoveryRequest().addClassSelector(FlakyFixture.class)))
                .stream().map(TestResult::getResult).collect(Collectors.toList());
    }

    /**
     * Sorts and joins the suite ids so the comparison does not depend on discovery order.
     */
    private static String ids(JUnitPlatformTestEngine engine, TestDiscoveryRequest request) {
        return engine.discoverTests(request).stream().map(TestSuite::getUniqueId).sorted().collect(Collectors.joining(","));
    }

    /**
     * Records every result it hears, and its predicate accepts any engine id.
     */
    private static class Listener implements TestEngineListener {
        private final List<TestResult> heard;

        Listener(List<TestResult> heard) {
            this.heard = heard;
        }

        @Override
        public Predicate<String> getSupportedEnginePredicate() {
            return id -> true;
        }

        @Override
        public void testFinished(TestResult result) {
            heard.add(result);
        }
    }
}
