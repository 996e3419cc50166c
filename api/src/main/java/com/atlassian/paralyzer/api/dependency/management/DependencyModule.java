/*
 * Exposes a map from each class to a Supplier that creates its objects.
 */
package com.atlassian.paralyzer.api.dependency.management;

import java.util.Map;
import java.util.function.Supplier;

public interface DependencyModule {
    Map<Class<?>, Supplier<?>> getObjectFactories();
}
