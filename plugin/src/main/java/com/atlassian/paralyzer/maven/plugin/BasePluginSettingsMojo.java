/*
 * Builds each plugin's settings from the global settings map. After plugin resolution, the global
 * map is copied, marked with mavenPluginActivation=true and layered under every plugin's own
 * settings.
 */
package com.atlassian.paralyzer.maven.plugin;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

public class BasePluginSettingsMojo extends BasePluginsMojo {

    @Parameter(name = "settings")
    protected Map<String, String> settings;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        super.execute();
        if (this.settings == null) {
            this.settings = new HashMap<>();
        }
        // Copying first leaves the configured map unmodified and lets put succeed even if that map
        // was immutable.
        this.settings = new HashMap<>(this.settings);
        settings.put("mavenPluginActivation", "true");
        getPlugins().forEach(plugin -> {
            if (plugin.getSettings() != null) {
                HashMap<String, String> newSettings = new HashMap<>(settings);
                // Plugin entries override global ones: global {a=1} with plugin {a=2, b=3} gives
                // {a=2, b=3, mavenPluginActivation=true}.
                newSettings.putAll(plugin.getSettings());
                plugin.setSettings(newSettings);
            } else {
                plugin.setSettings(ImmutableMap.copyOf(settings));
            }
        });
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }
}
