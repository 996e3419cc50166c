/*
 * Guice module base for plugins whose settings, set-up, tear-down and processor-chain hooks do
 * nothing unless a subclass overrides them.
 */
package com.atlassian.paralyzer.api;

import com.google.inject.AbstractModule;

import java.util.Map;

public abstract class PluginModule extends AbstractModule {
    public void setPluginSettings(Map<String, String> pluginProperties) { }

    public void setUp(Settings settings) { }

    public void tearDown() { }

    public void setUpProcessorsChain(TestSuiteProcessorChain testSuiteProcessorChain) { }
}
