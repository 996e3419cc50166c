/*
 * Tracks current runners, hands new ones to callbacks and reports whether more are accepted;
 * tearDown does nothing by default.
 */
package com.atlassian.paralyzer.api;

import java.util.List;
import java.util.function.Consumer;

public interface RunnerConnector {
    void addNewRunnerCallback(Consumer<Runner> callback);

    List<Runner> getCurrentRunners();

    boolean isAcceptingNewRunners();

    int getRunnersNumber();

    default void tearDown() {
    }
}
