/*
 * Groups results by suite id, or by engine id when there is no suite, in the order each group
 * first appears. Each group becomes a DOM testsuite element with outcome counts, a total time
 * summed from the times TestExecutionTimeListener stored, and one testcase per result; the
 * document is then written as indented UTF-8 XML. A write failure is logged and rethrown, which
 * stops the suites after it.
 */
package com.atlassian.paralyzer.core.reporting;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.api.TestResultCollector;
import com.google.inject.Inject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the results as Surefire-style XML reports, one TEST-&lt;suite id&gt;.xml per suite, into
 * the reports directory, which is made if missing. Results without a suite are grouped under
 * their engine id.
 */
public class SurefireReportCollector implements TestResultCollector {
    private static final Logger log = LoggerFactory.getLogger(SurefireReportCollector.class);

    /**
     * Characters that XML 1.0 does not allow, even escaped.
     */
    private static final String INVALID_XML_CHARS = "[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]";

    private final File reportsDirectory;

    @Inject
    public SurefireReportCollector(@Named("reportsDirectory") final File reportsDirectory) {
        this.reportsDirectory = reportsDirectory;
    }

    @Override
    public void collectResults(List<TestResult> results) {
        // LinkedHashMap keeps the suites in first-seen order. groupingBy throws
        // NullPointerException if a result yields a null key.
        final Map<String, List<TestResult>> suites = results.stream()
                .collect(Collectors.groupingBy(this::getSuiteName, LinkedHashMap::new, Collectors.toList()));
        //noinspection ResultOfMethodCallIgnored
        reportsDirectory.mkdirs();
        // The mkdirs result is ignored, so a directory that cannot be made shows up only as a
        // failure when the file is written.
        suites.forEach(this::writeSuite);
    }

    private String getSuiteName(TestResult result) {
        return result.getTestSuite() == null ? result.getTestEngineId() : result.getTestSuite().getUniqueId();
    }

    private void writeSuite(String suiteName, List<TestResult> results) {
        // The file name uses the raw suite name; only the attribute values are cleaned.
        final File file = new File(reportsDirectory, "TEST-" + suiteName + ".xml");
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element suite = document.createElement("testsuite");
            document.appendChild(suite);
            suite.setAttribute("name", clean(suiteName));
            suite.setAttribute("tests", Integer.toString(results.size()));
            final long failures = count(results, TestResult.Result.Failed);
            final long skipped = count(results, TestResult.Result.Ignored);
            suite.setAttribute("failures", Long.toString(failures));
            // Errors are whatever is neither Failed, Ignored nor Passed. For example, five results
            // with one Passed, one Failed and one Ignored give errors = 5 - 1 - 1 - 1 = 2. This
            // matches the default branch of getOutcomeElement.
            suite.setAttribute("errors", Long.toString(results.size() - failures - skipped - count(results, TestResult.Result.Passed)));
            suite.setAttribute("skipped", Long.toString(skipped));
            // The suite time is the sum of its tests' times, each 0.0 when it has no recorded
            // time.
            suite.setAttribute("time", formatTime(results.stream().mapToDouble(TestExecutionTimeListener::getExecutionTime).sum()));
            results.forEach(result -> suite.appendChild(createTestCase(document, suiteName, result)));

            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            log.warn("Cannot write Surefire report {}", file);
            // The wrapping RuntimeException escapes forEach, so suites after this one get no file.
            throw new RuntimeException(e);
        }
    }

    private Element createTestCase(Document document, String suiteName, TestResult result) {
        final Element testCase = document.createElement("testcase");
        final String prefix = suiteName + "#";
        // Drops the "suite#" prefix, so "X#passes()" in suite X becomes "passes()". An id without
        // the prefix is kept whole.
        final String name = result.getUniqueId().startsWith(prefix) ? result.getUniqueId().substring(prefix.length()) : result.getUniqueId();
        testCase.setAttribute("name", clean(name));
        testCase.setAttribute("classname", clean(suiteName));
        testCase.setAttribute("time", formatTime(TestExecutionTimeListener.getExecutionTime(result)));
        final String outcome = getOutcomeElement(result.getResult());
        if (outcome != null) {
            final Element element = document.createElement(outcome);
            // The message is the outcome's enum name, or "null" when there is no outcome.
            element.setAttribute("message", String.valueOf(result.getResult()));
            testCase.appendChild(element);
        }
        // A system-out element is added only when the logs are non-empty.
        if (result.getLogs() != null && !result.getLogs().isEmpty()) {
            final Element systemOut = document.createElement("system-out");
            systemOut.setTextContent(clean(result.getLogs()));
            testCase.appendChild(systemOut);
        }
        return testCase;
    }

    /**
     * Unknown or no outcome is reported as an error, since the test never reached a definite one.
     */
    private String getOutcomeElement(TestResult.Result outcome) {
        if (outcome == null) {
            return "error";
        }
        switch (outcome) {
            case Passed:
                return null;
            case Failed:
                return "failure";
            case Ignored:
                return "skipped";
            default:
                return "error";
        }
    }

    private long count(List<TestResult> results, TestResult.Result outcome) {
        return results.stream().filter(result -> result.getResult() == outcome).count();
    }

    private static String formatTime(double seconds) {
        // Locale.ROOT forces a dot decimal, so 1.25 becomes "1.250" even where the default locale
        // would write "1,250".
        return String.format(Locale.ROOT, "%.3f", seconds);
    }

    private static String clean(String text) {
        return text.replaceAll(INVALID_XML_CHARS, "");
    }
}
