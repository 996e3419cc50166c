/*
 * Hook that a DependencyContainer calls with itself when a module implementing it is added.
 */
package com.atlassian.paralyzer.api;

import com.atlassian.paralyzer.api.dependency.management.DependencyContainer;

public interface FactoriesConsumer {
    void apply(DependencyContainer dependencyContainer);
}
