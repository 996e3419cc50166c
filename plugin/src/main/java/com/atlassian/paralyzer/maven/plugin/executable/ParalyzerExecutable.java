/*
 * Runs as its own process, reading a JSON run configuration from the file named by the first
 * argument and a DISCOVER or EXECUTE action from the second. Once both are checked, it builds a
 * ParalyzerCore and loads each configured plugin class by reflection. It registers a result
 * observer when either failure switch is on, merges the configured settings into the core, and
 * turns the request elements into a discovery request. DISCOVER prints the suites it finds, while
 * EXECUTE runs them and lets the observer's counts pick the exit code. Each path ends in
 * System.exit: 1 for bad input or an exception, -1 for a failed check, 0 otherwise.
 */
package com.atlassian.paralyzer.maven.plugin.executable;

import com.atlassian.paralyzer.api.NoRunnerAvailableException;
import com.atlassian.paralyzer.api.PluginModule;
import com.atlassian.paralyzer.api.Settings;
import com.atlassian.paralyzer.api.TestDiscoveryRequest;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.core.ParalyzerCore;
import com.atlassian.paralyzer.maven.plugin.Plugin;
import com.atlassian.paralyzer.maven.plugin.RequestElement;
import com.atlassian.paralyzer.maven.plugin.RunnerConfiguration;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("CheckReturnValue")
public class ParalyzerExecutable {
    private static final Logger log = LoggerFactory.getLogger(ParalyzerExecutable.class);

    /**
     * Set by readAndValidateConfiguration and read by every setup step after it.
     */
    private RunnerConfiguration configuration;
    private TestsResultObserver resultsObserver = new TestsResultObserver();
    /**
     * Upper-cased second argument, checked to be DISCOVER or EXECUTE before anything runs.
     */
    private String action;

    public static void main(String[] args) {
        ParalyzerExecutable executable = new ParalyzerExecutable();
        executable.run(args);
    }

    private void run(String[] args) {
        try {
            readAndValidateConfiguration(args);
            runParalyzer();
        } catch (Exception e) {
            log.error("Catch exception in spawned process", e);
            // Any exception from reading, plugin loading or the core ends the process with 1.
            System.exit(1);
        }
        // Runs only when no exception escaped, because the catch block exits with 1 first. The
        // checks read a run's results, so a discovery, which runs nothing, is not checked.
        if ("EXECUTE".equals(action)) {
            failBuildIfConfigured();
        }
        System.exit(0);
    }

    private void failBuildIfConfigured()
    {
        // Reached on EXECUTE only, with the observer registered whenever a check reads its counts,
        // so a zero count means the run had no tests.
        if (configuration.isFailIfNoTests() && resultsObserver.getTestsCount() == 0) {
            log.error("No tests found");
            // Exiting here skips the failure check below, which with zero tests would find no
            // failures anyway.
            System.exit(-1);
        }

        if (configuration.isFailOnTestError() && resultsObserver.getFailedTestsCount() > 0) {
            log.error("Tests failure detected");
            System.exit(-1);
        }
    }

    private void runParalyzer() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoRunnerAvailableException
    {
        // The core must have its plugins, observer and settings before executeAction asks it to
        // discover or execute.
        ParalyzerCore paralyzerCore = new ParalyzerCore();
        setupPlugins(paralyzerCore);
        setupObservers(paralyzerCore);
        setupSettings(paralyzerCore);
        TestDiscoveryRequest request = setupTestDiscoveryRequest();
        executeAction(paralyzerCore, request);
    }

    private void setupObservers(ParalyzerCore paralyzerCore) {
        if (configuration.isFailIfNoTests() || configuration.isFailOnTestError()) {
            // Registered only when a check reads its counts, so the counts stay at zero and unread
            // otherwise.
            paralyzerCore.addPluginObject(resultsObserver);
        }
    }

    private void executeAction(ParalyzerCore paralyzerCore, TestDiscoveryRequest request) throws NoRunnerAvailableException {
        // No default branch is needed because validation admits only these two values.
        switch (action) {
            case "DISCOVER":
                Collection<TestSuite> discoveredSuites = paralyzerCore.discover(request);
                System.out.println("Discovered tests:");
                discoveredSuites.forEach(System.out::println);
                break;
            case "EXECUTE":
                paralyzerCore.execute(request);
                break;
        }
    }

    private TestDiscoveryRequest setupTestDiscoveryRequest()
    {
        TestDiscoveryRequest request = new TestDiscoveryRequest();
        for(RequestElement requestElement : configuration.getRequestElements()) {
            // Types match case-insensitively, so "class" and "Class" both add a class selector.
            // CLASSPATH ignores the value, and any other type goes to a custom selector with its
            // original casing.
            switch (requestElement.getType().toUpperCase(Locale.ENGLISH)) {
                case "PACKAGE":
                    request.addPackageSelector(requestElement.getValue());
                    break;
                case "CLASS":
                    request.addClassSelector(requestElement.getValue());
                    break;
                case "CLASSPATH":
                    request.addClasspathSelector();
                    break;
                default:
                    request.addCustomSelector(requestElement.getType(), requestElement.getValue());
            }
        }

        return request;
    }

    private void setupSettings(ParalyzerCore paralyzerCore)
    {
        // Starts from an empty Settings when the core has none, then applies each configured pair
        // through setSetting.
        Settings settings = Optional.ofNullable(paralyzerCore.getSettings()).orElse(new Settings());
        // Validation does not check this map, so a missing settings entry throws here and run
        // exits with 1.
        configuration.getSettings().forEach(settings::setSetting);
        paralyzerCore.setSettings(settings);
    }

    private void setupPlugins(ParalyzerCore paralyzerCore) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        for(Plugin plugin : configuration.getPlugins()) {
            // The named class needs an accessible no-argument constructor and must implement
            // PluginModule, or the resulting exception makes run exit with 1.
            PluginModule pluginInstance = (PluginModule) Class.forName(plugin.getPluginClass()).newInstance();
            pluginInstance.setPluginSettings(plugin.getSettings());
            paralyzerCore.addPluginModule(pluginInstance);
        }
    }

    private void readAndValidateConfiguration(String[] args) throws IOException {
        // Expects exactly two arguments: the path of the JSON file and the action name.
        if (args.length != 2) {
            log.error("Incorrect number of parameters in spawned subprocess");
            // System.exit does not return, so on bad input none of the later steps run.
            System.exit(1);
        }

        File argumentsFile = new File(args[0]);
        if (!argumentsFile.exists()) {
            log.error("Cannot detect pipe with arguments in spawned subprocess");
            System.exit(1);
        }

        try {
            // Reads the whole file as UTF-8 before handing it to Gson.
            String serializedConfiguration = new String(Files.readAllBytes(argumentsFile.toPath()), StandardCharsets.UTF_8);
            configuration = new Gson().fromJson(serializedConfiguration, RunnerConfiguration.class);
        } catch (Exception e) {
            log.error("Cannot deserialize configuration in spawned subprocess", e);
            System.exit(1);
        }

        // Both lists are iterated later and so must be present; empty lists are accepted and give
        // no plugins or an empty request.
        if (configuration.getPlugins() == null || configuration.getRequestElements() == null) {
            log.error("Incorrect configuration passed to spawned subprocess");
            System.exit(1);
        }

        // Makes the action case-insensitive, so "execute" becomes EXECUTE.
        action = args[1].toUpperCase(Locale.ENGLISH);
        if (!isCorrectAction()) {
            log.error("Incorrect action passed to spawned subprocess");
            System.exit(1);
        }
    }

    private boolean isCorrectAction() {
        return "DISCOVER".equals(action) || "EXECUTE".equals(action);
    }
}
