/*
 * Checks that PluginsSettingsMojo merges its global settings into each listed plugin, adds the
 * activation flag and resolves plugin class names, and that a class it cannot load fails the goal.
 */
package com.atlassian.paralyzer.maven.plugin;

import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PluginsSettingsMojoTest {

    @Test
    void eachPluginGetsTheGlobalSettingsUnderItsOwn() throws Exception {
        // Since this plugin already sets "shared", its own value should win over the global one,
        // while "other" still comes from the global map.
        final Plugin own = new Plugin(Plugin.class.getName(), Map.of("shared", "own"), null);
        final Plugin plain = new Plugin(RequestElement.class.getName());
        final PluginsSettingsMojo mojo = mojo(own, plain);
        mojo.setSettings(Map.of("shared", "global", "other", "global"));

        mojo.execute();

        assertEquals(Map.of("shared", "own", "other", "global", "mavenPluginActivation", "true"), own.getSettings());
        assertEquals(Map.of("shared", "global", "other", "global", "mavenPluginActivation", "true"), plain.getSettings());
        // The class name given as a string resolves to the loaded Class object itself.
        assertEquals(RequestElement.class, plain.getPluginClassInstance());
    }

    @Test
    void anUnknownPluginClassFailsTheGoal() {
        // A class name that cannot be loaded makes execute throw MojoExecutionException.
        assertThrows(MojoExecutionException.class, () -> mojo(new Plugin("com.example.Missing")).execute());
    }

    private static PluginsSettingsMojo mojo(Plugin... plugins) {
        final PluginsSettingsMojo mojo = new PluginsSettingsMojo();
        mojo.setAutodetect(false);
        mojo.setPlugins(List.of(plugins));
        return mojo;
    }
}
