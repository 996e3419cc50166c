/*
 * Checks that the Surefire report collector groups results by suite, writes one XML file per suite
 * into a nested directory that does not exist yet, and marks each outcome in the FooTest report.
 * Six results from two suites go in. The FooTest file is then parsed with DOM, and its root counts
 * and its testcase children are checked in the order the results were given.
 */
package com.atlassian.paralyzer.core.reporting;

import com.atlassian.paralyzer.api.TestResult;
import com.atlassian.paralyzer.core.SimpleTestResult;
import com.atlassian.paralyzer.core.SimpleTestSuite;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SurefireReportCollectorTest {

    @TempDir
    Path tempDir;

    @Test
    void writesOneWellFormedReportPerSuiteWithEachOutcome() throws Exception {
        final SimpleTestSuite suite = new SimpleTestSuite("com.example.FooTest", "JUnit5");
        // Only the passing result goes through the timer's beforeEach and afterEach, so it is the
        // one case whose time attribute is checked.
        final TestExecutionTimeListener timer = new TestExecutionTimeListener();
        final TestResult passed = result("com.example.FooTest#passes()", TestResult.Result.Passed, suite);
        timer.beforeEach(passed);
        timer.afterEach(passed);
        final TestResult failed = result("com.example.FooTest#fails()", TestResult.Result.Failed, suite);
        // The logs hold XML-special characters and an ESC control character, which XML 1.0 cannot
        // carry; the assertion on system-out expects the ESC gone and everything else kept as
        // text.
        failed.setLogs("out <&> \u001b[31m\"red\"");
        final File directory = tempDir.resolve("reports/nested").toFile();

        // Five results share the FooTest suite and one belongs to BarTest, so grouping by suite
        // must give exactly two report files.
        new SurefireReportCollector(directory).collectResults(List.of(passed, failed,
                result("com.example.FooTest#errs()", TestResult.Result.Error, suite),
                result("com.example.FooTest#skips()", TestResult.Result.Ignored, suite),
                result("com.example.FooTest#unknown()", TestResult.Result.Unknown, suite),
                result("other", TestResult.Result.Passed, new SimpleTestSuite("com.example.BarTest", "JUnit4"))));

        // The BarTest file is only checked for existence, which proves a second suite gets its own
        // file.
        assertTrue(new File(directory, "TEST-com.example.BarTest.xml").isFile());
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(directory, "TEST-com.example.FooTest.xml"));
        final Element root = document.getDocumentElement();
        assertEquals("testsuite", root.getTagName());
        assertEquals("com.example.FooTest", root.getAttribute("name"));
        // The worked counts are 5 tests, 1 failure from Failed, 2 errors from Error plus Unknown,
        // and 1 skipped from Ignored, while Passed adds to none of them.
        assertEquals("5", root.getAttribute("tests"));
        assertEquals("1", root.getAttribute("failures"));
        assertEquals("2", root.getAttribute("errors"));
        assertEquals("1", root.getAttribute("skipped"));
        final NodeList cases = root.getElementsByTagName("testcase");
        assertEquals(5, cases.getLength());
        // The testcase name is the part of the result id after '#', and classname is the suite id.
        assertEquals("passes()", ((Element) cases.item(0)).getAttribute("name"));
        assertEquals("com.example.FooTest", ((Element) cases.item(0)).getAttribute("classname"));
        assertTrue(Double.parseDouble(((Element) cases.item(0)).getAttribute("time")) >= 0);
        // A passed case has no child elements at all, so no failure, error, skipped or system-out
        // element is written.
        assertEquals(0, ((Element) cases.item(0)).getElementsByTagName("*").getLength());
        assertEquals(1, ((Element) cases.item(1)).getElementsByTagName("failure").getLength());
        assertEquals("out <&> [31m\"red\"", ((Element) cases.item(1)).getElementsByTagName("system-out").item(0).getTextContent());
        assertEquals(1, ((Element) cases.item(2)).getElementsByTagName("error").getLength());
        assertEquals(1, ((Element) cases.item(3)).getElementsByTagName("skipped").getLength());
        // The Unknown outcome is reported as an error element, like Error.
        assertEquals(1, ((Element) cases.item(4)).getElementsByTagName("error").getLength());
    }

    /**
     * Builds a result whose engine id is taken from the suite, so every case in a file reports the
     * same engine.
     */
    private static TestResult result(String id, TestResult.Result outcome, SimpleTestSuite suite) {
        return new SimpleTestResult(id, suite.getTestEngineId(), outcome, suite);
    }
}
