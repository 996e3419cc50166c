package com.atlassian.paralyzer.api.engine;

/**
 * Thrown by an engine given a behaviour it cannot take.
 */
public class UnsupportedBehaviour extends RuntimeException {
    public UnsupportedBehaviour(String message) {
        super(message);
    }
}
