/*
 * Turns the DependencyContainer's map of classes to FactoryContainers into Guice bindings when the
 * injector is built. A container that returns a provider list gets a set binding holding every
 * provider. A container that returns null gets a plain binding to its single provider, if it has
 * one.
 */
package com.atlassian.paralyzer.api.dependency.management;

import com.atlassian.paralyzer.api.FactoryContainer;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.multibindings.Multibinder;

import java.util.List;
import java.util.Map;

class InstancesModule extends AbstractModule {

    /**
     * The same map object the container keeps, not a copy, so it holds every registration made
     * before the injector is created.
     */
    private final Map<Class<?>, FactoryContainer> factoriesMap;

    InstancesModule(Map<Class<?>, FactoryContainer> factories) {
        factoriesMap = factories;
    }

    @Override
    protected void configure() {
        factoriesMap.forEach((aClass, factoryContainer) -> {
            final List<Provider> providers = factoryContainer.getListOfProviders();
            // A null list marks a single-instance container; an empty list still creates an empty
            // set binding.
            if (providers == null) {
                final Provider provider = factoryContainer.getProvider();
                // A single-instance type with no registered object gets no binding at all.
                if (provider != null) {
                    //noinspection unchecked
                    bindSingleProvider(aClass, provider);
                }
            } else {
                // If one object is added twice through addObject, two providers return it, and
                // permitDuplicates keeps Guice from failing on the repeated set element.
                Multibinder multibinder = Multibinder.newSetBinder(binder(), aClass).permitDuplicates();
                providers.forEach(o -> multibinder.addBinding().toProvider(o));
            }
        });
    }

    private <T> void bindSingleProvider(Class<T> aClass, Provider<T> provider) {
        bind(aClass).toProvider(provider);
    }
}
