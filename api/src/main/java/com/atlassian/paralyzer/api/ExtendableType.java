/*
 * Declares types that carry a list of Extension values and accept more added one at a time.
 */
package com.atlassian.paralyzer.api;

import java.util.List;

public interface ExtendableType {
    List<Extension> getExtensions();

    void addExtension(Extension extension);
}
