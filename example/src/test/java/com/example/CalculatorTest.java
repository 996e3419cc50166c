/*
 * Two plain JUnit 5 tests for the example module; one also writes to standard output.
 */
package com.example;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CalculatorTest {
    @Test
    void adds() {
        assertEquals(4, 2 + 2);
    }

    @Test
    void multiplies() {
        System.out.println("multiplying");
        assertEquals(6, 2 * 3);
    }
}
