package com.atlassian.paralyzer.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra data of one type carried by an {@link ExtendableType}, for example the "DetailedInfo"
 * extension whose "executionTime" property holds a test's time in seconds.
 */
public class Extension {
    private final String extensionType;
    private final Map<String, Object> properties;

    public Extension(String extensionType, Map<String, Object> properties) {
        this.extensionType = extensionType;
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    public String getExtensionType() {
        return extensionType;
    }

    /**
     * Returns null for a property the extension does not hold.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return extensionType + properties;
    }
}
