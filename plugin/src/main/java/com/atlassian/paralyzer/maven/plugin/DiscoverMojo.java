/*
 * Goal that forks the runner with the mode argument discover. All configuration and process
 * handling come from BaseParalyzerCoreMojo.
 */
package com.atlassian.paralyzer.maven.plugin;

import java.util.Collection;
import java.util.Collections;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Goal which runs only discovering phase.
 */
@Mojo(name = "discover", requiresDependencyResolution = ResolutionScope.TEST)
public class DiscoverMojo extends BaseParalyzerCoreMojo {

    @Override
    protected Collection<String> getAdditionalExecutableArguments() {
        // Appended as the last program argument, after the settings file path.
        return Collections.singletonList("discover");
    }
}
