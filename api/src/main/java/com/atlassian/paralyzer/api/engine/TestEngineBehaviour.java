package com.atlassian.paralyzer.api.engine;

import java.util.function.Predicate;

/**
 * A hook that runners add to the engines whose unique id passes the predicate.
 */
public interface TestEngineBehaviour {
    /**
     * By default the behaviour applies to every engine.
     */
    default Predicate<String> getSupportedEnginePredicate() {
        return engineId -> true;
    }
}
