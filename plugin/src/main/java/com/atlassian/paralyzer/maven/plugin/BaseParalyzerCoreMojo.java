/*
 * Runs the test runner in a separate JVM after the parent classes have resolved plugins and merged
 * their settings. execute writes a JSON RunnerConfiguration to one temp file and writes a jar
 * whose manifest holds the child's classpath. It then builds a java command line, starts the child
 * and waits for it. The child's exit code decides the Maven outcome. Subclasses only supply the
 * trailing program arguments that select the runner's mode.
 */
package com.atlassian.paralyzer.maven.plugin;

import com.atlassian.paralyzer.maven.plugin.executable.ParalyzerExecutable;
import com.google.common.base.Strings;
import com.google.common.collect.Streams;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

public abstract class BaseParalyzerCoreMojo extends BasePluginSettingsMojo {

    @Parameter(name = "jvmArgs")
    String jvmArgs;

    @Parameter(name = "skipFork")
    boolean skipFork;

    /**
     * Each element becomes one test discovery request in the serialized configuration. When this
     * is null or empty, one default request is used instead.
     */
    @Parameter(property = "testDiscoveryRequests")
    List<RequestElement> testDiscoveryRequests;

    @Parameter(name = "failOnTestError", defaultValue = "true")
    boolean failOnTestError;

    @Parameter(name = "failIfNoTests", defaultValue = "false")
    boolean failIfNoTests;

    /**
     * Merged over the session's user properties, so this map wins on a shared key. The entries
     * reach the child as -D options.
     */
    @Parameter
    Map<String, String> additionalEnvironmentProperties;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Must run first, because plugin detection and the settings merge fill the plugin list
        // that serializeDataForExecutable reads.
        super.execute();
        try {
            tryRunExecutable();
        } catch (IOException | InterruptedException e) {
            // A MojoFailureException from the child's test result passes through unchanged. Only
            // I/O and interruption errors are wrapped here.
            throw new MojoExecutionException("Exception was thrown during forking", e);
        }
    }

    private void tryRunExecutable() throws IOException, MojoFailureException, InterruptedException, MojoExecutionException {
        // The temp files are deleted also when serializing, forking or the exit code throws.
        File pipeFile = File.createTempFile("ParalyzerPipe", null);
        File manifestJar = File.createTempFile("ManifestJar", ".jar");
        try {
            String pipeFilePath = pipeFile.getAbsolutePath();
            getLog().debug("TempFile with settings:");
            getLog().debug(pipeFilePath);
            serializeDataForExecutable(pipeFile);
            saveClasspathToJar(manifestJar);
            List<String> arguments = getExecutableArguments(pipeFilePath, manifestJar);
            runExecutable(arguments);
        } finally {
            pipeFile.delete();
            manifestJar.delete();
        }
    }

    private void saveClasspathToJar(File manifestJar) throws MojoFailureException, IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Class-Path is a space-separated list. Running java with -classpath set to this jar loads
        // every listed entry, so the command line carries one path instead of the full classpath.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, getClassPathForFork());
        FileOutputStream fileOutputStream = new FileOutputStream(manifestJar);
        JarOutputStream jarOutputStream = new JarOutputStream(fileOutputStream, manifest);
        jarOutputStream.close();
        fileOutputStream.close();
    }

    private void serializeDataForExecutable(File pipeFile) throws IOException {
        try (FileWriter writer = new FileWriter(pipeFile)) {
            // By this point settings already contains mavenPluginActivation, and each plugin
            // carries its merged copy. Gson skips the transient Class field in Plugin, so only
            // class names and settings are written.
            RunnerConfiguration runnerConfiguration = new RunnerConfiguration(getPlugins(), getTestRequestPathsOrDefault(), settings, failOnTestError, failIfNoTests);
            String serializedData = new Gson().toJson(runnerConfiguration);
            writer.write(serializedData);
        }
    }

    private List<RequestElement> getTestRequestPathsOrDefault() {
        if (testDiscoveryRequests != null && !testDiscoveryRequests.isEmpty()) {
            return testDiscoveryRequests;
        }
        // Default used when nothing is configured: a single RequestElement built from the pair
        // classpath and true.
        return Collections.singletonList(new RequestElement("classpath", "true"));
    }

    private void runExecutable(List<String> arguments) throws IOException, InterruptedException, MojoExecutionException, MojoFailureException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.inheritIO();
        List<String> commandList = new ArrayList<>();
        commandList.add(System.getProperty("java.home") + "/bin/java");
        commandList.addAll(arguments);
        // Drops empty arguments, which appear when jvmArgs is empty or starts with whitespace. For
        // example, " -Xmx1g -ea" splits into "", "-Xmx1g" and "-ea", and only the last two reach
        // java.
        commandList = commandList.stream().filter(string -> !Strings.isNullOrEmpty(string)).collect(Collectors.toList());
        processBuilder.command(commandList);
        getLog().debug("Run new process with arguments: " + commandList);
        // With skipFork set, the temp files are still written and the command is logged, but no
        // process starts and the goal succeeds.
        if (!skipFork) {
            int exitCode = processBuilder.start().waitFor();
            // Exit code 255 is reported as a test failure. Any other non-zero code is an execution
            // error, and 0 passes.
            if (exitCode == 255) {
                throw new MojoFailureException("Tests failure");
            } else if (exitCode != 0) {
                throw new MojoExecutionException("Subprocess execution failure");
            }
        }
    }

    private List<String> getExecutableArguments(String pipeFilePath, File manifestJar) throws MojoFailureException {
        // Order matters here. JVM options (classpath, -D properties, jvmArgs) must come before the
        // main class name, and everything after it, the settings file path and the mode word, goes
        // to the child's main method.
        List<String> arguments = new ArrayList<>(Arrays.asList("-classpath", manifestJar.getAbsolutePath()));
        arguments.addAll(getSystemPropertiesForSubprocess());
        // jvmArgs holds whitespace-separated options, each passed to java as its own argument.
        arguments.addAll(Arrays.asList(getAdditionalJvmArguments().split("\\s+")));
        arguments.addAll(Arrays.asList(ParalyzerExecutable.class.getName(), pipeFilePath));
        arguments.addAll(getAdditionalExecutableArguments());
        return arguments;
    }

    private String getClassPathForFork() throws MojoFailureException {
        // Plugin realm URLs come first, then the project's scope URLs. URL.getFile keeps only the
        // path, and entries are joined with single spaces, e.g. "/a.jar /b/classes/". The result
        // is empty when both lists are empty.
        return Streams.concat(Arrays.stream(pluginDescriptor.getClassRealm().getURLs()), Arrays.stream(getUrlsForAutoDetect()))
                .map(URL::getFile)
                .reduce((classpath, element) -> classpath + " " + element)
                .orElse("");
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    protected List<String> getSystemPropertiesForSubprocess() {
        Map<String, String> properties = new HashMap<>();
        if (session.getUserProperties() != null) {
            session.getUserProperties().stringPropertyNames().forEach(name -> properties.put(name, session.getUserProperties().getProperty(name)));
        }
        if (additionalEnvironmentProperties != null) {
            properties.putAll(additionalEnvironmentProperties);
        }
        return properties.entrySet().stream()
                .map(entry -> "-D" + entry.getKey() + (Strings.isNullOrEmpty(entry.getValue()) ? "" : "=" + entry.getValue()))
                .collect(Collectors.toList());
    }

    protected String getAdditionalJvmArguments() {
        if (!Strings.isNullOrEmpty(jvmArgs)) {
            return jvmArgs;
        }
        return "";
    }

    protected abstract Collection<String> getAdditionalExecutableArguments();

    public void setJvmArgs(String jvmArgs) {
        this.jvmArgs = jvmArgs;
    }

    public void setSkipFork(boolean skipFork) {
        this.skipFork = skipFork;
    }

    public void setTestDiscoveryRequests(List<RequestElement> testDiscoveryRequests) {
        this.testDiscoveryRequests = testDiscoveryRequests;
    }

    public void setFailOnTestError(boolean failOnTestError) {
        this.failOnTestError = failOnTestError;
    }

    public void setFailIfNoTests(boolean failIfNoTests) {
        this.failIfNoTests = failIfNoTests;
    }

    public void setAdditionalEnvironmentProperties(Map<String, String> additionalEnvironmentProperties) {
        this.additionalEnvironmentProperties = additionalEnvironmentProperties;
    }
}
