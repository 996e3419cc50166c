/*
 * Drops test suites that fail the given predicate, for any engine whose name begins with "JUnit".
 */
package com.atlassian.paralyzer.atb;

import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.TestSuiteProcessor;

import java.util.function.Predicate;
import java.util.stream.Stream;

public class FilteringProcessor implements TestSuiteProcessor {
	private final Predicate<? super TestSuite> filter;

	FilteringProcessor(Predicate<? super TestSuite> filter) {
		this.filter = filter;
	}

	@Override
	public Predicate<String> getSupportedEnginePredicate() {
		return s -> s.startsWith("JUnit");
	}

	@Override
	public Stream<TestSuite> process(Stream<TestSuite> stream) {
		// Lazy: the predicate runs only when the stream is consumed.
		return stream.filter(filter);
	}
}
