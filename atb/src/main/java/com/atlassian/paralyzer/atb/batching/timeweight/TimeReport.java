/*
 * Plain data holder for a timing report that Gson reads from and writes to JSON: a list of suites,
 * each with a name, an engine and its time in seconds kept as text.
 */
package com.atlassian.paralyzer.atb.batching.timeweight;

import java.util.List;

public class TimeReport {
    private List<Suite> suites;

    public TimeReport(List<Suite> suites) {
        this.suites = suites;
    }

    public TimeReport() {
    }

    public List<Suite> getSuites() {
        return suites;
    }

    public static class Suite {
        private String name;
        private String engine;
        /**
         * Kept as a string; TimeReports turns it into milliseconds with a dot-decimal number
         * parse.
         */
        private String timeSeconds;

        public String getName() {
            return name;
        }

        public String getEngine() {
            return engine;
        }

        public String getTimeSeconds() {
            return timeSeconds;
        }

        public Suite() {
        }

        public Suite(String name, String engine, String timeSeconds) {
            this.name = name;
            this.engine = engine;
            this.timeSeconds = timeSeconds;
        }
    }
}
