package com.atlassian.paralyzer.api;

import com.google.inject.Provider;

import java.util.List;

/**
 * Stores all object factories for one class. It is schematically a one to many relation
 *
 * @param <T> produced class
 */
public interface FactoryContainer<T> {
    /**
     * Add new factory
     * @param factory
     */
    void addFactory(Provider<T> factory);

    /**
     * Single-instance containers return their one provider here; multi-instance containers return
     * null.
     */
    Provider<T> getProvider();

    /**
     * Returns null for single-instance containers, which is how bindings pick single versus set
     * binding.
     */
    List<Provider<T>> getListOfProviders();
}
