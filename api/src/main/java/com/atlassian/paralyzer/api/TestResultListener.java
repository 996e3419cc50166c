/*
 * Receives test results one at a time; several implementations may be registered.
 */
package com.atlassian.paralyzer.api;

import com.atlassian.paralyzer.api.annotations.MultiInstanced;

@MultiInstanced
public interface TestResultListener {
    void processResult(TestResult result);
}
