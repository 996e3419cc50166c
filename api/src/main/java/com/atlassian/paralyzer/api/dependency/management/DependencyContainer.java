package com.atlassian.paralyzer.api.dependency.management;

import com.atlassian.paralyzer.api.FactoriesConsumer;
import com.atlassian.paralyzer.api.FactoryContainer;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores information and creates object (rather instances ...)
 * It is simple wrapper for Guice
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DependencyContainer {

    // Wraps Guice: register types, then add objects and modules, then call init, then read
    // instances.
    private static final Logger log = LoggerFactory.getLogger(DependencyContainer.class);

    // A HashSet, so modules are not applied in the order they were added.
    private Set<AbstractModule> modules = new HashSet<>();
    private Map<Class<?>, FactoryContainer> factoriesMap = new HashMap<>();
    private Injector injector;

    // Builds the Guice key for Set<T> that Multibinder binds.
    private static <T> Key<Set<T>> setOf(Class<T> type) {
        return (Key<Set<T>>) Key.get(TypeLiteral.get(Types.setOf(type)));
    }


    /**
     * Registers a type which produces multiple factories.
     *
     * @param aClass class to be registered
     * @param <T>    Class type
     */

    public <T> void addMultiInstanceType(Class<T> aClass) {
        log.debug("Registered new multiple instance type {}", aClass);
        // A repeat registration replaces the container, and the objects already added to it are
        // lost.
        factoriesMap.put(aClass, new MultipleInstanceFactoryContainer<T>(aClass));

    }

    /**
     * Registers a type which has a single instance or can not have multiple one
     *
     * @param aClass type to be registered
     * @param <T>    Class type
     */
    public <T> void addSingleInstanceType(Class<T> aClass) {
        log.debug("Registered new single instance type {}", aClass);
        // Raw container; one added object is kept, and a later one replaces it.
        factoriesMap.put(aClass, new SingleInstanceFactoryContainer(aClass));
    }

    /**
     * Creates and links object with the registered class
     *
     * @param object
     */
    public void addObject(Object object) {
        // Objects must be added after their types are registered; objects of unregistered types
        // are ignored.
        Class<?> objectClass = object.getClass();
        factoriesMap.forEach((aClass, factoryContainer) -> {
            // Matches every registered supertype, so one object can be bound under several types.
            if (aClass.isAssignableFrom(objectClass)) {
                log.debug("Registered object {} as type {}", object, aClass);
                factoryContainer.addFactory(() -> object);
            }
        });
    }

    /**
     * Links module instances to objects and dependencies
     * @param module
     */
    public void addModule(AbstractModule module) {
        modules.add(module);
        // Consumers run at once, so types they register exist before later addObject calls.
        if (FactoriesConsumer.class.isAssignableFrom(module.getClass())) {
            ((FactoriesConsumer) module).apply(this);
        }
    }

    public void init() {
        // Must run after all types, objects and modules are added; later additions are not seen.
        modules.add(new InstancesModule(factoriesMap));
        injector = Guice.createInjector(modules);
    }

    public <T> T getInstance(Class<T> aClass) {
        // Returns null before init rather than throwing.
        if (injector == null) {
            return null;
        }
        return injector.getInstance(aClass);
    }

    public <T> T getInstance(Key<T> aClass) {
        if (injector == null) {
            return null;
        }
        return injector.getInstance(aClass);
    }

    public <T> Set<T> getSetOfInstances(Class<T> aClass) {
        if (injector == null) {
            return null;
        }
        // For multi-instance types only, since single types are not bound as a set.
        return injector.getInstance(setOf(aClass));
    }
}
