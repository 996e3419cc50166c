/*
 * Goal that forks the runner with the mode argument execute and is bound by default to the
 * integration-test phase. Everything else comes from BaseParalyzerCoreMojo.
 */
package com.atlassian.paralyzer.maven.plugin;

import java.util.Collection;
import java.util.Collections;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Goal which runs only discovering phase and test phase.
 */
@Mojo(name = "execute", requiresDependencyResolution = ResolutionScope.TEST,
        defaultPhase = LifecyclePhase.INTEGRATION_TEST)
public class ExecuteMojo extends BaseParalyzerCoreMojo {

    @Override
    protected Collection<String> getAdditionalExecutableArguments() {
        // Becomes the child's last program argument, after the settings file path.
        return Collections.singletonList("execute");
    }

}
