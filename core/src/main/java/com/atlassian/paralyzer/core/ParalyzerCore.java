/*
 * Runs tests supplied by plugins. Plugin modules and objects go into a dependency container, which
 * declares the API types it may hold many of and those it holds one of. Both discover and execute
 * first call setUp on each module with the settings and then initialise the container. execute
 * then resolves the engines, processor chain, execution strategy and runner connector, and
 * attaches result listeners to runners, waiting for one if none is connected. It attaches engine
 * listeners to engines and lets each module configure the chain. Each engine's suites then pass
 * through the chain to the strategy, which runs them, and the results go to every collector before
 * the modules are torn down.
 */
package com.atlassian.paralyzer.core;

import com.atlassian.paralyzer.api.NoRunnerAvailableException;
import com.atlassian.paralyzer.api.Paralyzer;
import com.atlassian.paralyzer.api.PluginModule;
import com.atlassian.paralyzer.api.Runner;
import com.atlassian.paralyzer.api.RunnerConnector;
import com.atlassian.paralyzer.api.RunnerExecutionStrategy;
import com.atlassian.paralyzer.api.Settings;
import com.atlassian.paralyzer.api.TestDiscoveryRequest;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestResultCollector;
import com.atlassian.paralyzer.api.TestResultListener;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.TestSuiteProcessorChain;
import com.atlassian.paralyzer.api.dependency.management.DependencyContainer;
import com.atlassian.paralyzer.api.engine.AfterAll;
import com.atlassian.paralyzer.api.engine.AfterEach;
import com.atlassian.paralyzer.api.engine.AfterSuite;
import com.atlassian.paralyzer.api.engine.BeforeAll;
import com.atlassian.paralyzer.api.engine.BeforeEach;
import com.atlassian.paralyzer.api.engine.BeforeSuite;
import com.atlassian.paralyzer.api.engine.TestEngineListener;
import com.google.inject.ConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core integration class. Represents entry point to the tests execution process.
 * Integrates all declared plugins and prepares itself for execution.
 */
public class ParalyzerCore implements Paralyzer {
    private static final Logger log = LoggerFactory.getLogger(ParalyzerCore.class);

    /**
     * Container that receives plugin modules and objects; every component below is looked up here
     * after init.
     */
    protected final DependencyContainer dependencyContainer;

    /**
     * Kept in registration order, so setUp, setUpProcessorsChain and tearDown reach modules in the
     * order they were added.
     */
    protected final List<PluginModule> plugins;

    /**
     * Defaults to a fresh Settings; passed to each module's setUp and read for the runner wait
     * timeout.
     */
    protected Settings settings;
    /**
     * These four stay null until discover or validateSettings fills them from the container.
     */
    protected Set<TestEngine> testEngines;
    protected TestSuiteProcessorChain processorChain;
    protected RunnerExecutionStrategy executionStrategy;
    protected RunnerConnector runnerConnector;

    public ParalyzerCore() {
        dependencyContainer = new DependencyContainer();
        plugins = new ArrayList<>();
        settings = new Settings();
        initDependencyContainer();
    }

    /**
     * Engines, collectors, listeners and the before/after hooks may have several implementations;
     * the chain, strategy and connector are single-instance and are fetched with getInstance.
     */
    private void initDependencyContainer() {
        dependencyContainer.addMultiInstanceType(TestEngine.class);
        dependencyContainer.addMultiInstanceType(TestResultCollector.class);
        dependencyContainer.addMultiInstanceType(TestResultListener.class);
        dependencyContainer.addMultiInstanceType(TestEngineListener.class);
        dependencyContainer.addMultiInstanceType(BeforeAll.class);
        dependencyContainer.addMultiInstanceType(AfterAll.class);
        dependencyContainer.addMultiInstanceType(AfterSuite.class);
        dependencyContainer.addMultiInstanceType(BeforeSuite.class);
        dependencyContainer.addMultiInstanceType(AfterEach.class);
        dependencyContainer.addMultiInstanceType(BeforeEach.class);
        dependencyContainer.addSingleInstanceType(TestSuiteProcessorChain.class);
        dependencyContainer.addSingleInstanceType(RunnerExecutionStrategy.class);
        dependencyContainer.addSingleInstanceType(RunnerConnector.class);
        // Registers a default processor chain, so discovery has a chain even when no plugin
        // supplies one.
        dependencyContainer.addObject(new DefaultTestSuiteProcessorChain());
    }

    @Override
    public void addPluginObject(final Object object) {
        // The object goes only into the container, not into plugins, so it receives no setUp,
        // setUpProcessorsChain or tearDown calls.
        dependencyContainer.addObject(object);
    }

    @Override
    public void addPluginModule(final PluginModule module) {
        log.info("Registered new plugin into Paralyzer: {}", module);
        dependencyContainer.addModule(module);
        plugins.add(module);
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public void setSettings(final Settings settings) {
        this.settings = settings;
    }

    /**
     * Sets up the plugins and the processor chain, then returns every engine's discovered suites
     * after the chain. No runner is needed and no test runs.
     */
    @Override
    public Collection<TestSuite> discover(final TestDiscoveryRequest request) {
        // Checked before any plugin is set up, so a null request leaves all plugins untouched.
        if (request == null) {
            throw new NullPointerException();
        }
        setUpPlugins();
        dependencyContainer.init();
        testEngines = dependencyContainer.getSetOfInstances(TestEngine.class);
        processorChain = dependencyContainer.getInstance(TestSuiteProcessorChain.class);
        // Must follow the chain lookup, because each module is handed that chain instance.
        preparePlugins();
        // Suites from all engines are flattened into one list in the engine set's iteration order.
        final List<TestSuite> suites = testEngines.stream()
                .flatMap(testEngine -> discoverSuites(testEngine, request))
                .collect(Collectors.toList());
        tearDown();
        return suites;
    }

    @Override
    public void execute(final TestDiscoveryRequest request) throws NoRunnerAvailableException {
        // The catch only logs; the same throwable is rethrown, which compiles because the try
        // block can throw only NoRunnerAvailableException or unchecked types.
        try {
            setUpPlugins();

            log.info("Init dependency container");
            dependencyContainer.init();
            log.info("Execution started");
            // Fills the engine, chain, strategy and connector fields that prepare and executeTests
            // read, so it must run first.
            validateSettings(request);
            log.info("Settings validation successful");
            // Runners must be registered with the strategy before executeTests queues suites on
            // it.
            prepare();
            log.info("Prepare successful");
            log.info("Test execution started");
            executeTests(request);
            log.info("Test execution successful");
            tearDown();
            log.info("Tear down successful");
        } catch (final Throwable e) {
            log.error("Catched error in execute", e);
            throw e;
        }
    }

    private void setUpPlugins() {
        plugins.forEach(pluginModule -> {
            log.debug("Set up plugin: {}", pluginModule);
            pluginModule.setUp(settings);
        });
    }

    protected void tearDown() {
        plugins.forEach(pluginModule -> {
            log.debug("Tear down plugin: {}", pluginModule);
            pluginModule.tearDown();
        });
    }

    /**
     * The runner connector is torn down once all tests have run, or running them has thrown, and
     * before results are handed to collectors. Collectors therefore cannot rely on runners still
     * being connected.
     */
    protected void executeTests(final TestDiscoveryRequest request) {
        // Results go to the collectors only when runTests returns; if it throws, the connector is
        // still torn down and the exception propagates without collection.
        final List<TestResult> testResults;
        try {
            testResults = runTests(request);
        } finally {
            runnerConnector.tearDown();
        }
        collectResults(testResults);
    }

    private void collectResults(final List<TestResult> testResults) {
        log.info("Collecting results");
        final Set<TestResultCollector> testResultCollector = dependencyContainer.getSetOfInstances(TestResultCollector.class);
        // Guards a null set from the container; an empty set simply collects nothing.
        if (testResultCollector != null) {
            testResultCollector.forEach(collector -> {
                log.debug("Collector: {}", collector);
                collector.collectResults(testResults);
            });
        }
    }

    private List<TestResult> runTests(final TestDiscoveryRequest request) {
        // Every engine's processed suites are queued on the strategy before any of them run;
        // executeTests then returns the results for the whole queue.
        testEngines.forEach(testEngine -> {
            log.debug("Executing TestEngine: {}", testEngine);
            executionStrategy.addTests(discoverSuites(testEngine, request).collect(Collectors.toList()));
        });

        return executionStrategy.executeTests();
    }

    private Stream<TestSuite> discoverSuites(final TestEngine testEngine, final TestDiscoveryRequest request) {
        // The engine's unique id goes with the suites, so processors can tell which engine
        // produced them.
        final List<TestSuite> testSuites = testEngine.discoverTests(request);
        return processorChain.process(testSuites.stream(), testEngine.getUniqueId());
    }

    /**
     * Guice ConfigurationException from a lookup is wrapped in IllegalStateException. A bare
     * IllegalStateException is thrown when no engine is registered or a single-instance type
     * resolves to null.
     */
    protected void validateSettings(final TestDiscoveryRequest request) {
        if (request == null) {
            throw new NullPointerException();
        }
        try {
            testEngines = dependencyContainer.getSetOfInstances(TestEngine.class);
            processorChain = dependencyContainer.getInstance(TestSuiteProcessorChain.class);
            executionStrategy = dependencyContainer.getInstance(RunnerExecutionStrategy.class);
            runnerConnector = dependencyContainer.getInstance(RunnerConnector.class);
        } catch (ConfigurationException exception) {
            throw new IllegalStateException(exception);
        }

        if (testEngines.isEmpty() || processorChain == null || executionStrategy == null || runnerConnector == null) {
            throw new IllegalStateException();
        }
    }

    /**
     * Runners are prepared first; if none is available, the exception skips engine and plugin
     * preparation.
     */
    protected void prepare() throws NoRunnerAvailableException {
        prepareRunners();
        prepareTestEngines();
        preparePlugins();
    }

    protected void preparePlugins() {
        plugins.forEach(pluginModule -> {
            log.debug("Set up processor chain by plugin: {}", pluginModule);
            pluginModule.setUpProcessorsChain(processorChain);
        });
    }

    protected void prepareTestEngines() {
        // A listener is added to each engine whose unique id its predicate accepts; for example, a
        // listener whose predicate accepts only "junit" joins just the engine with that id.
        final Set<TestEngineListener> testEngineListeners = dependencyContainer.getSetOfInstances(TestEngineListener.class);
        testEngines.forEach(testEngine ->
            testEngineListeners.stream()
            .filter(listener -> listener.getSupportedEnginePredicate().test(testEngine.getUniqueId()))
            .forEach(testEngine::addListener));
    }

    protected void prepareRunners() throws NoRunnerAvailableException {
        final Set<TestResultListener> testResultListeners = dependencyContainer.getSetOfInstances(TestResultListener.class);
        // The current runners are copied so later connections do not change the list being
        // prepared below.
        final List<Runner> availableRunners = new ArrayList<>(runnerConnector.getCurrentRunners());

        // Registered before any waiting, so a runner that connects during or after the wait is
        // prepared by this callback instead of the snapshot.
        runnerConnector.addNewRunnerCallback(runner -> prepareTestRunner(testResultListeners, runner));

        waitForRunnersIfNeeded(availableRunners);

        availableRunners.forEach(runner -> prepareTestRunner(testResultListeners, runner));
    }

    /**
     * Waits only when the snapshot is empty; if the connector refuses new runners, there is
     * nothing to wait for and it fails at once.
     */
    protected void waitForRunnersIfNeeded(final List<Runner> availableRunners) throws NoRunnerAvailableException {
        if (availableRunners.isEmpty()) {
            log.info("Waiting for runners");
            if (!runnerConnector.isAcceptingNewRunners()) {
                log.error("No runners detected");
                throw new NoRunnerAvailableException();
            }
            waitForRunner();
        }
    }

    protected void prepareTestRunner(final Set<TestResultListener> testResultListeners, final Runner runner) {
        // Every result listener is attached before the runner is handed to the strategy, so tests
        // run on it are observed.
        testResultListeners.forEach(runner::addTestResultListener);
        executionStrategy.addTestRunner(runner);
    }

    protected void waitForRunner() throws NoRunnerAvailableException {
        // The single permit is taken at once, so tryAcquire blocks until a runner callback
        // releases it or the timeout passes. With a 5000 ms timeout and no connection, tryAcquire
        // returns false after 5000 ms and NoRunnerAvailableException is thrown.
        final Semaphore lock = new Semaphore(1);
        try {
            lock.acquire();
            runnerConnector.addNewRunnerCallback(runner -> lock.release());
            // A runner that connected after prepareRunners added its callback, but before this
            // one, was prepared by that callback, so there is nothing to wait for.
            if (runnerConnector.getCurrentRunners().isEmpty() && !lock.tryAcquire(settings.getWaitingForRunnersTimeoutMs(), TimeUnit.MILLISECONDS)) {
                log.error("Waiting for runners timeout");
                throw new NoRunnerAvailableException();
            }
        } catch (final InterruptedException e) {
            // Interruption while waiting is reported the same way as a timeout.
            log.error("Exception during waiting for runners", e);
            throw new NoRunnerAvailableException();
        }
    }
}
