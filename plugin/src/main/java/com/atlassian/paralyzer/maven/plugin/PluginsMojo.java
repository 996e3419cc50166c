/*
 * Goal that resolves the plugin list the same way the other goals do. It then logs each plugin's
 * class name, or a notice when none were configured or detected.
 */
package com.atlassian.paralyzer.maven.plugin;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "plugins", requiresDependencyResolution = ResolutionScope.TEST)
public class PluginsMojo extends BasePluginsMojo {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        super.execute();
        getLog().info("List of loaded plugins:");
        if (plugins == null || plugins.isEmpty()) {
            getLog().info("No plugins detected");
        } else {
            // Only names are printed here; PluginsSettingsMojo prints the merged settings.
            plugins.forEach(plugin -> getLog().info(plugin.getPluginClass()));
        }
    }

}
