/*
 * Goal that runs plugin resolution and the settings merge, then logs each plugin with its class
 * name and merged settings, including mavenPluginActivation.
 */
package com.atlassian.paralyzer.maven.plugin;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "plugins-settings", requiresDependencyResolution = ResolutionScope.TEST)
public class PluginsSettingsMojo extends BasePluginSettingsMojo {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        super.execute();
        getLog().info("List of settings for loaded plugins:");
        if (plugins == null || plugins.isEmpty()) {
            getLog().info("No plugins detected");
        } else {
            // Each line is Lombok's toString, which leaves out the loaded Class.
            plugins.forEach(plugin -> getLog().info(plugin.toString()));
        }
    }
}
