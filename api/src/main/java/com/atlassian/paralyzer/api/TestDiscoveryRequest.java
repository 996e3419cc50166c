/*
 * Builds an ordered list of named selectors that describe where to look for tests. Each add method
 * appends one entry and returns the same request, so calls can be chained. The type of each
 * entry's object depends on its name: a PackageSelector for package, a Class for class, a regex
 * string for classRegex, and true for classpath.
 */
package com.atlassian.paralyzer.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the criteria for searching for tests. It should use some common approach to describe the test location.
 * For example class regex, or package
 *
 */
public class TestDiscoveryRequest {
    /**
     * Keeps insertion order and allows duplicate entries; getSelectors returns this same list, so
     * callers see later additions.
     */
    private List<SelectorEntry> selectors = new ArrayList<>();

    public TestDiscoveryRequest addPackageSelector(String regex, boolean recursive) {
        return addCustomSelector("package", new PackageSelector(regex, recursive));
    }

    public TestDiscoveryRequest addPackageSelector(String regex) {
        // Without the flag, package matching defaults to recursive.
        return addPackageSelector(regex, true);
    }

    public TestDiscoveryRequest addClassSelector(Class<?> aClass) {
        return addCustomSelector("class", aClass);
    }

    public TestDiscoveryRequest addClassSelector(String regex) {
        // Unlike the Class overload, the regex string is stored under the name classRegex.
        return addCustomSelector("classRegex", regex);
    }

    public TestDiscoveryRequest addClasspathSelector() {
        // Stores the constant true as the object because this selector takes no parameters.
        return addCustomSelector("classpath", true);
    }

    public TestDiscoveryRequest addCustomSelector(String name, Object object) {
        // Neither the name nor the object is checked for null or for an existing entry.
        selectors.add(new SelectorEntry(name, object));
        return this;
    }

    public List<SelectorEntry> getSelectors() {
        return selectors;
    }

    public static class PackageSelector {
        String regex;
        Boolean recursive;

        public String getRegex() {
            return regex;
        }

        public Boolean getRecursive() {
            return recursive;
        }

        public PackageSelector(String regex, Boolean recursive) {
            this.regex = regex;
            this.recursive = recursive;
        }
    }

    public static class SelectorEntry {
        private String name;
        private Object selectorObject;

        public String getName() {
            return name;
        }

        public Object getSelectorObject() {
            return selectorObject;
        }

        public SelectorEntry(String name, Object selectorObject) {

            this.name = name;
            this.selectorObject = selectorObject;
        }
    }
}
