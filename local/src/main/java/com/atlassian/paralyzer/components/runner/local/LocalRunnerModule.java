/*
 * Guice module that binds RunnerConnector to a provider that builds a LocalRunnerConnector. When
 * batching is switched on, it also binds RunnerExecutionStrategy to
 * SimpleBatchingExecutionStrategy. The runner count starts at 1 and can be changed through setUp
 * or setNumberOfRunners. configure copies the count into the provider, so those calls must come
 * before configure runs. The provider gets the engine and hook sets by field injection, merges the
 * per-test and per-suite hooks into one behaviour set, and passes everything to the connector
 * through its setters.
 */
package com.atlassian.paralyzer.components.runner.local;

import com.atlassian.paralyzer.api.PluginModule;
import com.atlassian.paralyzer.api.RunnerConnector;
import com.atlassian.paralyzer.api.RunnerExecutionStrategy;
import com.atlassian.paralyzer.api.Settings;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.engine.AfterAll;
import com.atlassian.paralyzer.api.engine.AfterEach;
import com.atlassian.paralyzer.api.engine.AfterSuite;
import com.atlassian.paralyzer.api.engine.BeforeAll;
import com.atlassian.paralyzer.api.engine.BeforeEach;
import com.atlassian.paralyzer.api.engine.BeforeSuite;
import com.atlassian.paralyzer.api.engine.TestEngineBehaviour;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module which registers LocalRunnerConnector as RunnerConnector and, optionally, SimpleBatchingExecutionStrategy as RunnerExecutionStrategy
 */
public class LocalRunnerModule extends PluginModule {

    private static final Logger log = LoggerFactory.getLogger(LocalRunnerModule.class);

    private int numberOfRunners = 1;
    private boolean includeStrategy = false;

    @Override
    public void setUp(Settings settings) {
        // Only an Integer value replaces the count; a missing setting or a value of another type
        // keeps the current count.
        Object number = settings.getSetting("localRunnerInstancesNumber");
        if (number instanceof Integer) {
            this.numberOfRunners = (int) number;
        }
    }

    @Override
    protected void configure() {
        log.debug("Register LocalRunnerConnector as RunnerConnector");
        // The count is copied here, so later changes to numberOfRunners do not reach the provider.
        // A count of zero or less is only rejected once the provider builds the connector.
        bind(RunnerConnector.class).toProvider(new RunnerConnectorProvider(numberOfRunners));

        if (includeStrategy) {
            log.debug("Register SimpleBatchingExecutionStrategy as RunnerExecutionStrategy");
            bind(RunnerExecutionStrategy.class).to(SimpleBatchingExecutionStrategy.class);
        }
    }

    /**
     * Returns this so the call can be chained where the module is created.
     */
    public LocalRunnerModule includeBatching(boolean includeStrategy) {
        this.includeStrategy = includeStrategy;
        return this;
    }


    public LocalRunnerModule includeBatching() {
        return includeBatching(true);
    }

    public void setNumberOfRunners(int numberOfRunners) {
        this.numberOfRunners = numberOfRunners;
    }

    public int getNumberOfRunners() {
        return numberOfRunners;
    }

    private static class RunnerConnectorProvider implements Provider<RunnerConnector> {


        /**
         * Set when the provider is created; the injected sets below are filled in by Guice.
         */
        private final int numberOfRunners;
        @Inject
        Set<TestEngine> testEngines;
        @Inject
        private Set<AfterAll> afterAllSet;
        @Inject
        private Set<BeforeAll> beforeAllSet;
        @Inject
        private Set<AfterEach> afterEachSet;
        @Inject
        private Set<BeforeEach> beforeEachSet;
        @Inject
        private Set<AfterSuite> afterSuiteSet;
        @Inject
        private Set<BeforeSuite> beforeSuiteSet;

        private RunnerConnectorProvider(int numberOfRunners) {
            this.numberOfRunners = numberOfRunners;
        }

        @Override
        public RunnerConnector get() {
            // Each call builds a new connector, whose constructor rejects an empty engine set or a
            // count of zero or less.
            LocalRunnerConnector localRunnerConnector = new LocalRunnerConnector(numberOfRunners, testEngines);
            localRunnerConnector.setAfterAllSet(afterAllSet);
            localRunnerConnector.setBeforeAllSet(beforeAllSet);
            localRunnerConnector.setBehaviourSet(getBehaviourSet());
            return localRunnerConnector;
        }

        /**
         * Merges the AfterEach, BeforeEach, BeforeSuite and AfterSuite hooks into one set and
         * skips any null set, so the result is an empty set, not null, when none are bound.
         */
        private Set<TestEngineBehaviour> getBehaviourSet() {
            final Set<TestEngineBehaviour> behaviourSet = new HashSet<>();
            if (afterEachSet != null) {
                behaviourSet.addAll(afterEachSet);
            }
            if (beforeEachSet != null) {
                behaviourSet.addAll(beforeEachSet);
            }
            if (beforeSuiteSet != null) {
                behaviourSet.addAll(beforeSuiteSet);
            }
            if (afterSuiteSet != null) {
                behaviourSet.addAll(afterSuiteSet);
            }
            return behaviourSet;
        }
    }


}
