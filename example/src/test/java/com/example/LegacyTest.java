/*
 * A JUnit 4 test, runnable only through the Vintage engine.
 */
package com.example;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LegacyTest {
    @Test
    public void stillWorks() {
        assertTrue("JUnit 4".startsWith("JUnit"));
    }
}
