/*
 * One plugin entry: a class name plus optional settings, filled from Maven configuration or from
 * autodetection, with the loaded Class attached later.
 */
package com.atlassian.paralyzer.maven.plugin;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.maven.plugins.annotations.Parameter;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Plugin {

    @Parameter(name = "class", required = true)
    private String pluginClass;

    @Parameter(name = "settings")
    protected Map<String, String> settings;

    @ToString.Exclude
    private transient Class<?> pluginClassInstance;

    public Plugin(Class<?> pluginClass) {
        this.pluginClass = pluginClass.getName();
        this.pluginClassInstance = pluginClass;
    }

    /**
     * Leaves the Class null until initializePlugins in BasePluginsMojo loads it.
     */
    public Plugin(String pluginClass) {
        this.pluginClass = pluginClass;
    }

    /**
     * Lets Maven fill pluginClass from the {@code <class>} element that the annotation names.
     */
    public void setClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }
}
