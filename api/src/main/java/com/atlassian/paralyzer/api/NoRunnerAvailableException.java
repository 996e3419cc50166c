/*
 * Checked exception with no message or fields, declared by Paralyzer.execute.
 */
package com.atlassian.paralyzer.api;

public class NoRunnerAvailableException extends Exception {
}
