/*
 * Tests ParalyzerCore and the processor chain with stub plugins. Discovery passes each engine's
 * suites through the chain under that engine's id. The chain applies processors in their placed
 * order and skips those for other engines. execute fails when an engine, a runner or a connector
 * is absent. The stub engine and strategy throw AssertionError if any test would actually run.
 */
package com.atlassian.paralyzer.core;

import com.atlassian.paralyzer.api.NoRunnerAvailableException;
import com.atlassian.paralyzer.api.PluginModule;
import com.atlassian.paralyzer.api.Runner;
import com.atlassian.paralyzer.api.RunnerConnector;
import com.atlassian.paralyzer.api.RunnerExecutionStrategy;
import com.atlassian.paralyzer.api.TestDiscoveryRequest;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.TestSuiteProcessor;
import com.atlassian.paralyzer.api.TestSuiteProcessorChain;
import com.atlassian.paralyzer.api.engine.TestEngineBehaviour;
import com.atlassian.paralyzer.api.engine.TestEngineListener;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ParalyzerCoreTest {

    @Test
    void discoverReturnsTheSuitesAfterThePluginsChainAndRunsNothing() {
        final ParalyzerCore core = new ParalyzerCore();
        // Each engine makes suites "a" and "b" from the two name selectors, so four suites exist
        // before the chain.
        core.addPluginObject(new NamesEngine("E1"));
        core.addPluginObject(new NamesEngine("E2"));
        core.addPluginModule(new PluginModule() {
            @Override
            public void setUpProcessorsChain(TestSuiteProcessorChain chain) {
                // The filter applies only to E1, so only E1's "b" is dropped and E2 keeps both
                // suites.
                chain.addProcessorAtEnd(processor(id -> id.equals("E1"), stream -> stream.filter(s -> !s.getUniqueId().equals("b"))));
            }
        });

        final List<String> suites = core.discover(new TestDiscoveryRequest().addCustomSelector("name", "a").addCustomSelector("name", "b"))
                .stream().map(Object::toString).sorted().collect(Collectors.toList());

        // A suite's toString is assumed to give engine/id, and sorting removes any dependence on
        // engine order.
        assertEquals(List.of("E1/a", "E2/a", "E2/b"), suites);
    }

    @Test
    void chainAppliesMatchingProcessorsInTheirPlacedOrder() {
        final DefaultTestSuiteProcessorChain chain = new DefaultTestSuiteProcessorChain();
        final Renamer end = new Renamer("end");
        // The list grows as follows: [end], then [begin, end], then after the first Renamer
        // (begin) giving [begin, after, end]. Before the first Renamer gives [before, begin,
        // after, end], and index 2 gives [before, begin, never, after, end].
        chain.addProcessorAtEnd(end);
        chain.addProcessorAtBegin(new Renamer("begin"));
        chain.addProcessorAfter(new Renamer("after"), Renamer.class);
        chain.addProcessorBefore(processor(id -> true, stream -> stream.map(s -> new SimpleTestSuite(s.getUniqueId() + ">before", "E"))), Renamer.class);
        // The predicate always rejects, so this processor, which would empty the stream, must be
        // skipped.
        chain.addProcessorAt(processor(id -> false, stream -> Stream.empty()), 2);

        final List<String> ids = chain.process(Stream.of(new SimpleTestSuite("s", "E")), "E")
                .map(TestSuite::getUniqueId).collect(Collectors.toList());

        assertEquals(List.of("s>before>begin>after>end"), ids);
        // No OtherProcessor is in the chain, so placing relative to its class must fail.
        assertThrows(IllegalArgumentException.class, () -> chain.addProcessorAfter(end, OtherProcessor.class));
    }

    @Test
    void executeFailsWithoutEnginesOrRunners() {
        final ParalyzerCore noEngine = new ParalyzerCore();
        noEngine.addPluginObject(new EmptyConnector());
        noEngine.addPluginObject(new NoStrategy());
        // No engine is registered, so execute must fail with IllegalStateException before any test
        // runs.
        assertThrows(IllegalStateException.class, () -> noEngine.execute(new TestDiscoveryRequest()));

        final ParalyzerCore noRunner = new ParalyzerCore();
        noRunner.addPluginObject(new NamesEngine("E1"));
        noRunner.addPluginObject(new EmptyConnector());
        noRunner.addPluginObject(new NoStrategy());
        // An engine exists, but the connector reports no runners and accepts none, which must give
        // NoRunnerAvailableException.
        assertThrows(NoRunnerAvailableException.class, () -> noRunner.execute(new TestDiscoveryRequest()));

        final ParalyzerCore noConnector = new ParalyzerCore();
        noConnector.addPluginObject(new NamesEngine("E1"));
        // Only an engine is registered, with no connector or strategy, which must give
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> noConnector.execute(new TestDiscoveryRequest()));
    }

    /**
     * Builds a processor from an engine predicate and a stream transformation.
     */
    private static TestSuiteProcessor processor(Predicate<String> engines, java.util.function.UnaryOperator<Stream<TestSuite>> body) {
        return new TestSuiteProcessor() {
            @Override
            public Predicate<String> getSupportedEnginePredicate() {
                return engines;
            }

            @Override
            public Stream<TestSuite> process(Stream<TestSuite> stream) {
                return body.apply(stream);
            }
        };
    }

    /**
     * Appends ">" and its suffix to each id and keeps the engine id, so the output id shows the
     * order processors ran in.
     */
    private static class Renamer implements TestSuiteProcessor {
        private final String suffix;

        Renamer(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public Predicate<String> getSupportedEnginePredicate() {
            return id -> true;
        }

        @Override
        public Stream<TestSuite> process(Stream<TestSuite> stream) {
            return stream.map(s -> new SimpleTestSuite(s.getUniqueId() + ">" + suffix, s.getTestEngineId()));
        }
    }

    /**
     * Abstract and never created; it serves only as a class the chain does not hold.
     */
    private abstract static class OtherProcessor implements TestSuiteProcessor {
    }

    /**
     * Never has or accepts runners and ignores the callback.
     */
    private static class EmptyConnector implements RunnerConnector {
        @Override
        public void addNewRunnerCallback(Consumer<Runner> callback) {
        }

        @Override
        public List<Runner> getCurrentRunners() {
            return Collections.emptyList();
        }

        @Override
        public boolean isAcceptingNewRunners() {
            return false;
        }

        @Override
        public int getRunnersNumber() {
            return 0;
        }
    }

    /**
     * executeTests throws, so reaching it fails the test.
     */
    private static class NoStrategy implements RunnerExecutionStrategy {
        @Override
        public void addTests(List<TestSuite> testsToRun) {
        }

        @Override
        public void addTestRunner(Runner testRunner) {
        }

        @Override
        public List<TestResult> executeTests() {
            throw new AssertionError("no test may run");
        }
    }

    /**
     * Discovers one suite per "name" selector; running is not expected.
     */
    private static class NamesEngine implements TestEngine {
        private final String id;

        NamesEngine(String id) {
            this.id = id;
        }

        @Override
        public String getUniqueId() {
            return id;
        }

        @Override
        public List<TestSuite> discoverTests(TestDiscoveryRequest request) {
            return request.getSelectors().stream()
                    .map(selector -> new SimpleTestSuite((String) selector.getSelectorObject(), id))
                    .collect(Collectors.toList());
        }

        @Override
        public List<TestResult> runTests(List<TestSuite> testsToRun) {
            // Discovery-only stub; running tests is a test failure.
            throw new AssertionError("no test may run");
        }

        /**
         * Listeners and behaviours are ignored, since no test runs.
         */
        @Override
        public void addListener(TestEngineListener testEngineListener) {
        }

        @Override
        public void removeListener(TestEngineListener testEngineListener) {
        }

        @Override
        public void removeListener(Class<? extends TestEngineListener> testEngineListenerClass) {
        }

        @Override
        public void addBehaviour(TestEngineBehaviour testEngineBehaviour) {
        }
    }
}
