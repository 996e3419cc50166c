package com.atlassian.paralyzer.core;

import com.atlassian.paralyzer.api.ExtendableType;
import com.atlassian.paralyzer.api.Extension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the extensions of a suite or result in the order they were added.
 */
public class DefaultExtendableType implements ExtendableType {
    private final List<Extension> extensions = new CopyOnWriteArrayList<>();

    @Override
    public List<Extension> getExtensions() {
        return extensions;
    }

    @Override
    public void addExtension(Extension extension) {
        extensions.add(extension);
    }
}
