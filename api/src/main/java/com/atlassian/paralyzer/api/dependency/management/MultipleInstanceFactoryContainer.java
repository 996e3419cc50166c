/*
 * Collects every provider added for a multi-instance type in an ordered list and exposes that
 * list, while getProvider always returns null. InstancesModule sees the non-null list and builds a
 * Guice set binding from it.
 */
package com.atlassian.paralyzer.api.dependency.management;

import com.atlassian.paralyzer.api.FactoryContainer;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for types which can be registered multiple times
 *
 * @param <T>
 */
@SuppressWarnings("unused")
class MultipleInstanceFactoryContainer<T> implements FactoryContainer<T> {

    private static final Logger log = LoggerFactory.getLogger(MultipleInstanceFactoryContainer.class);
    private final List<Provider<T>> providers = new ArrayList<>();

    MultipleInstanceFactoryContainer(Class<T> producedClass) {
    }

    @Override
    public void addFactory(Provider<T> factory) {
        // Keeps duplicates and the order in which providers were added.
        providers.add(factory);
    }

    @Override
    public Provider<T> getProvider() {
        // Always null, because this type is bound as a set rather than as a single instance.
        return null;
    }

    @Override
    public List<Provider<T>> getListOfProviders() {
        // Returns the live list, never null, even when it is empty; an empty list still yields an
        // empty set binding.
        return providers;
    }
}
