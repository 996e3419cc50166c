/*
 * Adapts the JUnit Platform Launcher to the TestEngine API. Discovery turns each selector entry
 * into its own launcher request, passes it through the current engine filter, and keeps one suite
 * per class found directly under the plan roots. Running executes each suite's class with a
 * listener that wraps every test between BeforeEach behaviours, log capture and AfterEach
 * behaviours, then reruns failures by platform unique id as the rerun strategy allows. A single
 * lazily created launcher serves discovery and every run, and listeners and behaviours sit in
 * copy-on-write lists whose iterations see a snapshot.
 */
package com.atlassian.paralyzer.engine;

import com.atlassian.paralyzer.api.TestDiscoveryRequest;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.engine.AfterEach;
import com.atlassian.paralyzer.api.engine.AfterSuite;
import com.atlassian.paralyzer.api.engine.BeforeEach;
import com.atlassian.paralyzer.api.engine.BeforeSuite;
import com.atlassian.paralyzer.api.engine.LogInterceptor;
import com.atlassian.paralyzer.api.engine.RerunStrategy;
import com.atlassian.paralyzer.api.engine.TestEngineBehaviour;
import com.atlassian.paralyzer.api.engine.TestEngineListener;
import com.atlassian.paralyzer.api.engine.UnsupportedBehaviour;
import com.atlassian.paralyzer.core.SimpleTestResult;
import com.atlassian.paralyzer.core.SimpleTestSuite;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.ClassNameFilter;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.launcher.EngineFilter;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers and runs tests on the JUnit Platform Launcher, with the platform engines that the
 * engine filter lets through. One suite per test class, whose payload is the class name.
 */
public abstract class JUnitPlatformTestEngine implements TestEngine {
    private static final Logger log = LoggerFactory.getLogger(JUnitPlatformTestEngine.class);

    private final String uniqueId;
    private final LogInterceptor logInterceptor;
    private final RerunStrategy rerunStrategy;
    private final List<TestEngineListener> listeners = new CopyOnWriteArrayList<>();
    private final List<TestEngineBehaviour> behaviours = new CopyOnWriteArrayList<>();
    /**
     * Not final because setEngineFilter can replace it; it is read each time a request is built,
     * so a change applies to later discovery and runs.
     */
    private EngineFilter engineFilter;
    /**
     * Stays null until getLauncher first creates it.
     */
    private Launcher launcher;

    /**
     * @param engineFilter the platform engines to use, or null for all of them
     */
    protected JUnitPlatformTestEngine(String uniqueId, EngineFilter engineFilter, LogInterceptor logInterceptor,
                                      RerunStrategy rerunStrategy) {
        this.uniqueId = uniqueId;
        this.engineFilter = engineFilter;
        this.logInterceptor = logInterceptor;
        this.rerunStrategy = rerunStrategy;
    }

    protected void setEngineFilter(EngineFilter engineFilter) {
        this.engineFilter = engineFilter;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Reads the "package", "class", "classRegex" and "classpath" selectors and ignores the others.
     */
    @Override
    public List<TestSuite> discoverTests(TestDiscoveryRequest testDiscoveryRequest) {
        // Keyed by class name in insertion order, so a class matched by several selectors yields
        // only the first suite made for it, and the result order follows discovery.
        final Map<String, TestSuite> suites = new LinkedHashMap<>();
        for (TestDiscoveryRequest.SelectorEntry entry : testDiscoveryRequest.getSelectors()) {
            final LauncherDiscoveryRequestBuilder request = toRequest(entry);
            if (request == null) {
                log.debug("Selector {} ignored by {}", entry.getName(), uniqueId);
                continue;
            }
            final TestPlan plan = getLauncher().discover(withEngineFilter(request).build());
            // Only the direct children of each root descriptor are examined, and only those with a
            // ClassSource become suites; the class name serves as suite id and as payload, which
            // runTests later casts back to String.
            plan.getRoots().stream()
                    .flatMap(root -> plan.getChildren(root).stream())
                    .forEach(identifier -> identifier.getSource()
                            .filter(ClassSource.class::isInstance)
                            .map(source -> ((ClassSource) source).getClassName())
                            .ifPresent(name -> suites.putIfAbsent(name, new SimpleTestSuite(name, uniqueId, name))));
        }
        return new ArrayList<>(suites.values());
    }

    /**
     * Returns null for any selector name it does not handle, which discoverTests logs and skips.
     */
    private LauncherDiscoveryRequestBuilder toRequest(TestDiscoveryRequest.SelectorEntry entry) {
        final Object value = entry.getSelectorObject();
        switch (entry.getName()) {
            case "package":
                final TestDiscoveryRequest.PackageSelector selector = (TestDiscoveryRequest.PackageSelector) value;
                // Boolean.FALSE.equals treats a null recursive flag as recursive; for example,
                // regex "a\\.b" with false gives "(?:a\\.b)\\.[^.]+", which matches a.b.Foo but
                // not a.b.c.Foo, whereas ".+" matches both.
                final String classPart = Boolean.FALSE.equals(selector.getRecursive()) ? "[^.]+" : ".+";
                return classpathRequest().filters(ClassNameFilter.includeClassNamePatterns("(?:" + selector.getRegex() + ")\\." + classPart));
            case "class":
                // The value must be a Class object here; the request selects that class directly,
                // without scanning the classpath.
                return LauncherDiscoveryRequestBuilder.request().selectors(DiscoverySelectors.selectClass((Class<?>) value));
            case "classRegex":
                // The string is used as a whole class-name pattern over a full classpath scan.
                return classpathRequest().filters(ClassNameFilter.includeClassNamePatterns((String) value));
            case "classpath":
                return classpathRequest();
            default:
                return null;
        }
    }

    private LauncherDiscoveryRequestBuilder withEngineFilter(LauncherDiscoveryRequestBuilder request) {
        // A null filter leaves the request unfiltered, so every platform engine on the classpath
        // takes part.
        return engineFilter == null ? request : request.filters(engineFilter);
    }

    /**
     * The set drops roots that repeat across entries, but each classpath entry gets a fresh
     * visited set, so a jar reached from two entries is read twice.
     */
    private static LauncherDiscoveryRequestBuilder classpathRequest() {
        final Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            addClasspathRoots(Paths.get(entry), roots, new LinkedHashSet<>());
        }
        return LauncherDiscoveryRequestBuilder.request().selectors(DiscoverySelectors.selectClasspathRoots(roots));
    }

    /**
     * Directories are roots; a jar adds the roots named by its manifest's Class-Path, as in a
     * manifest-only jar that carries a whole classpath.
     */
    private static void addClasspathRoots(Path path, Set<Path> roots, Set<Path> visitedJars) {
        // Missing paths, non-jar files and jars already visited in this walk add nothing; the
        // visited check stops manifests that name each other from recursing forever.
        if (Files.isDirectory(path)) {
            roots.add(path);
        } else if (Files.isRegularFile(path) && path.toString().endsWith(".jar") && visitedJars.add(path)) {
            try (JarFile jar = new JarFile(path.toFile())) {
                final Manifest manifest = jar.getManifest();
                final String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                if (classPath != null) {
                    // Class-Path entries are relative URLs resolved against the jar's own
                    // location, so a jar at /x/cp.jar with "lib/a.jar dir/" leads to /x/lib/a.jar
                    // and /x/dir/.
                    final URL base = path.toUri().toURL();
                    for (String element : classPath.trim().split("\\s+")) {
                        addClasspathRoots(Paths.get(new URL(base, element).toURI()), roots, visitedJars);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable jar or a bad entry, skips that jar's
                // remaining entries, while roots already added stay.
                log.warn("Cannot read the classpath of {}", path, e);
            }
        }
    }

    /**
     * Runs each suite between the BeforeSuite and AfterSuite behaviours. A failed test runs again
     * while the rerun strategy says so; the last run's result counts and reaches the listeners.
     */
    @Override
    public List<TestResult> runTests(List<TestSuite> testsToRun) {
        final List<TestResult> results = new ArrayList<>();
        for (TestSuite suite : testsToRun) {
            // BeforeSuite behaviours run before any test of the suite, and AfterSuite ones only
            // after all its tests and reruns.
            behaviours(BeforeSuite.class).forEach(behaviour -> behaviour.beforeSuite(suite));
            // Requires the payload set by discoverTests, the class name as a String.
            final String className = (String) suite.getTestEngineSuite();
            // The map holds the tests in start order, so results follow the platform's execution
            // order within a suite.
            execute(suite, DiscoverySelectors.selectClass(className)).forEach((platformId, firstResult) -> {
                TestResult result = firstResult;
                int runs = 1;
                // Only Failed and Error lead to reruns; with a strategy returning runs < 2, a
                // first failure at runs 1 reruns once, and a second failure at runs 2 stops the
                // loop.
                while (isFailure(result) && rerunStrategy.shouldRerun(result, runs)) {
                    log.info("Rerunning {}", result);
                    // The rerun selects just this test by its platform unique id, so it produces a
                    // new result object and runs the BeforeEach and AfterEach behaviours again.
                    final TestResult rerun = execute(suite, DiscoverySelectors.selectUniqueId(platformId)).get(platformId);
                    // If the rerun gives no result for this id, the previous result stands.
                    if (rerun == null) {
                        break;
                    }
                    result = rerun;
                    runs++;
                }
                // Earlier attempts are dropped; only the final result is returned and sent to the
                // listeners, once the suite's first execution has finished.
                results.add(result);
                final TestResult finalResult = result;
                listeners.forEach(listener -> listener.testFinished(finalResult));
            });
            behaviours(AfterSuite.class).forEach(behaviour -> behaviour.afterSuite(suite));
        }
        return results;
    }

    private static boolean isFailure(TestResult result) {
        return result.getResult() == TestResult.Result.Failed || result.getResult() == TestResult.Result.Error;
    }

    /**
     * Returns the results of the selected tests, keyed by their platform unique id.
     */
    private Map<String, TestResult> execute(TestSuite suite, DiscoverySelector selector) {
        // The listener fills this map while launcher.execute blocks, keyed by platform unique id
        // in start order.
        final Map<String, TestResult> results = new LinkedHashMap<>();
        getLauncher().execute(withEngineFilter(LauncherDiscoveryRequestBuilder.request().selectors(selector)).build(),
                new TestExecutionListener() {
                    // Kept so that finishUnstarted can walk the descendants of a skipped or failed
                    // container.
                    private TestPlan plan;

                    @Override
                    public void testPlanExecutionStarted(TestPlan testPlan) {
                        plan = testPlan;
                    }

                    @Override
                    public void executionStarted(TestIdentifier identifier) {
                        // Containers get no result of their own; only tests are started.
                        if (identifier.isTest()) {
                            start(identifier);
                        }
                    }

                    @Override
                    public void executionSkipped(TestIdentifier identifier, String reason) {
                        // A skipped test or container marks itself and every test under it that
                        // has no result yet as Ignored.
                        finishUnstarted(identifier, TestResult.Result.Ignored, null);
                    }

                    /**
                     * A container that fails or aborts ends the tests under it that never started.
                     */
                    @Override
                    public void executionFinished(TestIdentifier identifier, TestExecutionResult executionResult) {
                        final TestResult.Result outcome = toOutcome(executionResult);
                        final Throwable throwable = executionResult.getThrowable().orElse(null);
                        // A finished test reuses the result made when it started; a container that
                        // passed is ignored.
                        if (identifier.isTest()) {
                            finish(results.get(identifier.getUniqueId()), outcome, throwable);
                        } else if (outcome != TestResult.Result.Passed) {
                            finishUnstarted(identifier, outcome, throwable);
                        }
                    }

                    private void finishUnstarted(TestIdentifier identifier, TestResult.Result outcome, Throwable throwable) {
                        // Each matching test is started and finished at once, so it still gets
                        // BeforeEach, a capture start paired with its stop, and AfterEach; tests
                        // that already have a result are kept.
                        Stream.concat(Stream.of(identifier), plan.getDescendants(identifier).stream())
                                .filter(TestIdentifier::isTest)
                                .filter(test -> !results.containsKey(test.getUniqueId()))
                                .forEach(test -> finish(start(test), outcome, throwable));
                    }

                    private TestResult start(TestIdentifier identifier) {
                        // The id is the suite id, '#', and the legacy reporting name, such as
                        // "com.example.FooTest#passes()"; it stays Unknown until finish sets the
                        // outcome.
                        final TestResult result = new SimpleTestResult(suite.getUniqueId() + "#" + identifier.getLegacyReportingName(),
                                uniqueId, TestResult.Result.Unknown, suite);
                        results.put(identifier.getUniqueId(), result);
                        // BeforeEach behaviours run before capture starts here, and AfterEach ones
                        // after it stops in finish.
                        behaviours(BeforeEach.class).forEach(behaviour -> behaviour.beforeEach(result));
                        logInterceptor.startCapture();
                        return result;
                    }
                });
        return results;
    }

    /**
     * Logs are the captured output followed by the throwable's stack trace, if any; the outcome is
     * set before AfterEach so the behaviours see it.
     */
    private void finish(TestResult result, TestResult.Result outcome, Throwable throwable) {
        final StringWriter logs = new StringWriter();
        logs.write(logInterceptor.stopCapture());
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(logs));
        }
        result.setLogs(logs.toString());
        result.setResult(outcome);
        behaviours(AfterEach.class).forEach(behaviour -> behaviour.afterEach(result));
    }

    private static TestResult.Result toOutcome(TestExecutionResult executionResult) {
        switch (executionResult.getStatus()) {
            case SUCCESSFUL:
                return TestResult.Result.Passed;
            case ABORTED:
                return TestResult.Result.Ignored;
            default:
                // An AssertionError means Failed and any other throwable means Error, as does a
                // failure with no throwable, since null is no instance; ABORTED, as from a failed
                // assumption, becomes Ignored.
                return executionResult.getThrowable().orElse(null) instanceof AssertionError
                        ? TestResult.Result.Failed : TestResult.Result.Error;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one launcher.
     */
    private synchronized Launcher getLauncher() {
        if (launcher == null) {
            launcher = LauncherFactory.create();
        }
        return launcher;
    }

    private <T> Stream<T> behaviours(Class<T> type) {
        // A behaviour that implements several hook types is returned for each of them.
        return behaviours.stream().filter(type::isInstance).map(type::cast);
    }

    @Override
    public void addListener(TestEngineListener testEngineListener) {
        listeners.add(testEngineListener);
    }

    @Override
    public void removeListener(TestEngineListener testEngineListener) {
        listeners.remove(testEngineListener);
    }

    @Override
    public void removeListener(Class<? extends TestEngineListener> testEngineListenerClass) {
        // Removes every listener that is an instance of the class, subclasses included.
        listeners.removeIf(testEngineListenerClass::isInstance);
    }

    /**
     * Takes BeforeEach, AfterEach, BeforeSuite and AfterSuite behaviours.
     */
    @Override
    public void addBehaviour(TestEngineBehaviour testEngineBehaviour) throws UnsupportedBehaviour {
        // Anything else is rejected when added, so behaviours() only ever meets these four kinds.
        if (!(testEngineBehaviour instanceof BeforeEach || testEngineBehaviour instanceof AfterEach
                || testEngineBehaviour instanceof BeforeSuite || testEngineBehaviour instanceof AfterSuite)) {
            throw new UnsupportedBehaviour(uniqueId + " cannot take " + testEngineBehaviour);
        }
        behaviours.add(testEngineBehaviour);
    }

    @Override
    public String toString() {
        return uniqueId;
    }
}
