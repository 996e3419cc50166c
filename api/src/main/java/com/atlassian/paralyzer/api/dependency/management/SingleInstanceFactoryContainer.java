/*
 * Holds at most one provider for a single-instance type. getListOfProviders returns null, so
 * InstancesModule gives it a plain Guice binding instead of a set.
 */
package com.atlassian.paralyzer.api.dependency.management;

import com.atlassian.paralyzer.api.FactoryContainer;
import com.google.inject.Provider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For types which can be registered only once
 *
 * @param <T>
 */

@SuppressWarnings("unused")
class SingleInstanceFactoryContainer<T> implements FactoryContainer<T> {
    private static final Logger log = LoggerFactory.getLogger(SingleInstanceFactoryContainer.class);

    /**
     * Null until addFactory is called; with no provider, InstancesModule makes no binding.
     */
    private Provider<T> provider;

    SingleInstanceFactoryContainer(Class<T> producedClass) {

    }

    @Override
    public void addFactory(Provider<T> factory) {
        // Each call replaces the previous provider, so if two added objects match this type, the
        // one added last is bound.
        this.provider = factory;
    }

    @Override
    public Provider<T> getProvider() {
        return provider;
    }



    @Override
    public List<Provider<T>> getListOfProviders() {
        return null;
    }
}
