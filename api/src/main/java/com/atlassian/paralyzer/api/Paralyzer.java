/*
 * Entry point that takes plugin objects, plugin modules and settings, then either discovers test
 * suites for a request or executes them, possibly failing with NoRunnerAvailableException.
 */
package com.atlassian.paralyzer.api;

import java.util.Collection;

public interface Paralyzer {

    void addPluginObject(Object object);

    void addPluginModule(PluginModule pluginModule);

    Settings getSettings();

    void setSettings(Settings settings);

    Collection<TestSuite> discover(TestDiscoveryRequest testDiscoveryRequest);

    void execute(TestDiscoveryRequest testDiscoveryRequest) throws NoRunnerAvailableException;
}
