/*
 * Holds one discovered suite: its id, the id of the engine that found it and an optional
 * engine-specific suite object. Lombok generates the getters, but equality and hash use only the
 * two ids, so suites that differ only in the engine object compare equal.
 */
package com.atlassian.paralyzer.core;

import com.atlassian.paralyzer.api.TestSuite;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Simple test suite for usage in test discovering.
 */
@Data
@EqualsAndHashCode(of = {"uniqueId", "testEngineId"})
public class SimpleTestSuite extends DefaultExtendableType implements TestSuite {

    private final String uniqueId;
    private final String testEngineId;
    // Null when the two-argument constructor is used.
    private final Object testEngineSuite;

    /**
     * Basic constructor for test suites with prepared id.
     *
     * @param id
     * @param testEngineId
     */
    public SimpleTestSuite(final String id, final String testEngineId) {
        this.uniqueId = id;
        this.testEngineId = testEngineId;
        this.testEngineSuite = null;
    }

    public SimpleTestSuite(final String uniqueId, final String testEngineId, final Object testEngineSuite) {
        this.uniqueId = uniqueId;
        this.testEngineId = testEngineId;
        this.testEngineSuite = testEngineSuite;
    }

    @Override
    public String toString() {
        // Prints engine id, then suite id, e.g. "junit/LoginTest".
        return getTestEngineId() + "/" + getUniqueId();
    }
}
