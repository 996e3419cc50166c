/*
 * Holds the run settings that ParalyzerExecutable parses from JSON: plugin classes, test
 * selectors, core settings and two switches that turn results into a failing exit.
 */
package com.atlassian.paralyzer.maven.plugin;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RunnerConfiguration {
    private List<Plugin> plugins;
    private List<RequestElement> requestElements;
    private Map<String, String> settings;
    private boolean failOnTestError;
    private boolean failIfNoTests;
}
