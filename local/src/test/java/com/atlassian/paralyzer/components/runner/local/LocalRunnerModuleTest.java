/*
 * Runs ParalyzerCore with the local runner module and a fake engine, recording the order in which
 * plugin hooks fire into a shared events list. One test checks the full sequence for three suites
 * with two runners, and another checks that a runner count of zero makes execute throw. The fake
 * engine passes every suite and calls its own behaviours and listeners, so the hooks seen here
 * show what the core and module register on it.
 */
package com.atlassian.paralyzer.components.runner.local;

import com.atlassian.paralyzer.api.TestDiscoveryRequest;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestResultCollector;
import com.atlassian.paralyzer.api.TestResultListener;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.engine.AfterAll;
import com.atlassian.paralyzer.api.engine.AfterEach;
import com.atlassian.paralyzer.api.engine.BeforeAll;
import com.atlassian.paralyzer.api.engine.BeforeEach;
import com.atlassian.paralyzer.api.engine.TestEngineBehaviour;
import com.atlassian.paralyzer.api.engine.TestEngineListener;
import com.atlassian.paralyzer.core.ParalyzerCore;
import com.atlassian.paralyzer.core.SimpleTestResult;
import com.atlassian.paralyzer.core.SimpleTestSuite;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LocalRunnerModuleTest {

    /**
     * Filled by the non-static inner hook classes as well as by lambdas; JUnit 5 creates a new
     * test instance per method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    void executeRunsEverySuiteThroughTheLocalRunnersAndHooks() throws Exception {
        final ParalyzerCore core = new ParalyzerCore();
        final LocalRunnerModule module = new LocalRunnerModule().includeBatching();
        module.setNumberOfRunners(2);
        core.addPluginModule(module);
        core.addPluginObject(new FakeEngine());
        core.addPluginObject((BeforeAll) () -> events.add("beforeAll"));
        core.addPluginObject((AfterAll) () -> events.add("afterAll"));
        core.addPluginObject((TestResultListener) result -> events.add("listener " + result.getUniqueId()));
        core.addPluginObject((TestResultCollector) results -> events.add("collected " + results.size()));
        // The first listener accepts the fake engine's id; the second accepts no id, and the
        // expected events show it never fires.
        core.addPluginObject(new EngineListener(id -> id.equals("Fake")));
        core.addPluginObject(new EngineListener(id -> false));
        core.addPluginObject(new EachHook());

        // Three "suite" selectors, each of which the fake engine turns into a suite named a, b or
        // c.
        core.execute(new TestDiscoveryRequest().addCustomSelector("suite", "a").addCustomSelector("suite", "b")
                .addCustomSelector("suite", "c"));

        // Expected order: beforeAll first, then for each suite in selector order its BeforeEach,
        // engine listener and result listener, then afterAll, and last the collector with all 3
        // results, even with two runners.
        assertEquals(List.of("beforeAll",
                "before a", "engine listener a", "listener a", "before b", "engine listener b", "listener b",
                "before c", "engine listener c", "listener c",
                "afterAll", "collected 3"), events);
    }

    @Test
    void aRunnerCountBelowOneIsRejected() {
        final ParalyzerCore core = new ParalyzerCore();
        final LocalRunnerModule module = new LocalRunnerModule().includeBatching();
        module.setNumberOfRunners(0);
        core.addPluginModule(module);
        core.addPluginObject(new FakeEngine());
        // The discovery request is empty; the zero runner count alone is enough to make execute
        // throw.
        assertThrows(RuntimeException.class, () -> core.execute(new TestDiscoveryRequest()));
    }

    /**
     * Records an event only when the core hands it results, and only an engine whose id its
     * predicate accepts calls it.
     */
    private class EngineListener implements TestEngineListener {
        private final Predicate<String> predicate;

        EngineListener(Predicate<String> predicate) {
            this.predicate = predicate;
        }

        @Override
        public Predicate<String> getSupportedEnginePredicate() {
            return predicate;
        }

        @Override
        public void testFinished(TestResult result) {
            events.add("engine listener " + result.getUniqueId());
        }
    }

    private class EachHook implements BeforeEach, AfterEach {
        @Override
        public void beforeEach(TestResult result) {
            events.add("before " + result.getUniqueId());
        }

        /**
         * Records nothing, so only "before" events show up for this hook.
         */
        @Override
        public void afterEach(TestResult result) {
        }
    }

    /**
     * Discovers one suite per "suite" selector and passes each of them, calling its behaviours
     * and listeners.
     */
    private static class FakeEngine implements TestEngine {
        private final List<TestEngineListener> listeners = new ArrayList<>();
        private final List<TestEngineBehaviour> behaviours = new ArrayList<>();

        @Override
        public String getUniqueId() {
            return "Fake";
        }

        @Override
        public List<TestSuite> discoverTests(TestDiscoveryRequest request) {
            // Makes one suite per selector, whatever its name; each selector object must be a
            // String.
            return request.getSelectors().stream()
                    .map(selector -> new SimpleTestSuite((String) selector.getSelectorObject(), getUniqueId()))
                    .collect(Collectors.toList());
        }

        @Override
        public List<TestResult> runTests(List<TestSuite> suites) {
            // Each suite gives one result with the suite's id, seen as Unknown by BeforeEach and
            // then set to Passed before AfterEach and the listeners.
            return suites.stream().map(suite -> {
                final TestResult result = new SimpleTestResult(suite.getUniqueId(), getUniqueId(), TestResult.Result.Unknown, suite);
                behaviours.stream().filter(BeforeEach.class::isInstance).forEach(b -> ((BeforeEach) b).beforeEach(result));
                result.setResult(TestResult.Result.Passed);
                behaviours.stream().filter(AfterEach.class::isInstance).forEach(b -> ((AfterEach) b).afterEach(result));
                // Calls every listener it holds, so a listener whose predicate rejects "Fake" must
                // never be added here for the expected events to hold.
                listeners.forEach(listener -> listener.testFinished(result));
                return result;
            }).collect(Collectors.toList());
        }

        @Override
        public void addListener(TestEngineListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(TestEngineListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void removeListener(Class<? extends TestEngineListener> listenerClass) {
            listeners.removeIf(listenerClass::isInstance);
        }

        /**
         * Accepts any behaviour, unlike the platform engine, which rejects unknown kinds.
         */
        @Override
        public void addBehaviour(TestEngineBehaviour behaviour) {
            behaviours.add(behaviour);
        }
    }
}
