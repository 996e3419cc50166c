/*
 * Creates a fixed number of LocalRunner instances that all share one set of test engines, and runs
 * global setup and teardown hooks around their use. The optional behaviour, BeforeAll and AfterAll
 * sets come in through setters after construction. getCurrentRunners attaches matching behaviours
 * to the engines, runs every BeforeAll hook and then builds the runners; tearDown runs every
 * AfterAll hook. The setters must therefore be called before getCurrentRunners for their hooks to
 * take effect. This connector reports that it accepts no new runners, and the new-runner callback
 * is ignored.
 */
package com.atlassian.paralyzer.components.runner.local;

import com.atlassian.paralyzer.api.Runner;
import com.atlassian.paralyzer.api.RunnerConnector;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.engine.AfterAll;
import com.atlassian.paralyzer.api.engine.BeforeAll;
import com.atlassian.paralyzer.api.engine.TestEngineBehaviour;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRunnerConnector implements RunnerConnector {

    private static final Logger log = LoggerFactory.getLogger(LocalRunnerConnector.class);

    private final int numberOfRunners;
    private final Set<TestEngine> testEngines;
    private Set<TestEngineBehaviour> behaviourSet;
    private Set<AfterAll> afterAllSet;
    private Set<BeforeAll> beforeAllSet;

    @Inject
    public LocalRunnerConnector(int numberOfRunners, Set<TestEngine> testEngines) {
        // A null or empty engine set is rejected with NullPointerException, and a runner count of
        // zero or less with IllegalArgumentException.
        if (testEngines == null || testEngines.isEmpty()) {
            throw new NullPointerException();
        }
        if (numberOfRunners <= 0) {
            throw new IllegalArgumentException();
        }
        this.numberOfRunners = numberOfRunners;
        this.testEngines = testEngines;
    }


    /**
     * Adds to each engine every behaviour whose predicate accepts that engine's unique id; with no
     * behaviour set, nothing is attached.
     */
    private void setUpTestEngines() {
        if (behaviourSet != null) {
            testEngines.forEach((testEngine) -> {
                behaviourSet.stream()
                        .filter((behaviour) -> behaviour.getSupportedEnginePredicate().test(testEngine.getUniqueId()))
                        .forEach(testEngine::addBehaviour);
            });
        }
    }

    @Override
    public boolean isAcceptingNewRunners() {
        return false;
    }

    @Override
    public void addNewRunnerCallback(Consumer<Runner> callback) {

    }

    @Override
    public List<Runner> getCurrentRunners() {
        // Each call attaches the behaviours again, runs the BeforeAll hooks again and builds a
        // fresh list of runners.
        setUpTestEngines();
        if (beforeAllSet != null) {
            log.debug("Running BeforeAll");
            beforeAllSet.forEach((beforeAll) -> {
                log.debug("Running BeforeAll: {}", beforeAll);
                beforeAll.beforeAll();
            });
        }
        log.info("Creating local runners in number: {}", numberOfRunners);
        // Runner ids go from 0 to numberOfRunners - 1; with 3 runners the ids are 0, 1 and 2, and
        // all of them share the same engine set.
        return IntStream.range(0, numberOfRunners)
                .boxed()
                .map((number) -> new LocalRunner(number, testEngines))
                .collect(Collectors.toList());
    }

    @Override
    public int getRunnersNumber() {
        return numberOfRunners;
    }


    @Override
    public void tearDown() {
        // A null AfterAll set means there is no teardown work.
        if (afterAllSet != null) {
            log.debug("Running AfterAll");
            afterAllSet.forEach((afterAll) -> {
                log.debug("Running AfterAll: {}", afterAll);
                afterAll.afterAll();
            });
        }
    }

    public void setBehaviourSet(Set<TestEngineBehaviour> behaviourSet) {
        this.behaviourSet = behaviourSet;
    }

    public void setAfterAllSet(Set<AfterAll> afterAllSet) {
        this.afterAllSet = afterAllSet;
    }

    public void setBeforeAllSet(Set<BeforeAll> beforeAllSet) {
        this.beforeAllSet = beforeAllSet;
    }
}
