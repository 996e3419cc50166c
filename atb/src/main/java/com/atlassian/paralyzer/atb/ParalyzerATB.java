/*
 * Offers an entry point that adds the batching plugin to the core and checks paths before passing
 * them on. Each setter throws IllegalArgumentException for a path that exists but has the wrong
 * kind; a path that does not exist yet is accepted.
 */
package com.atlassian.paralyzer.atb;

import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.core.ParalyzerCore;

import java.io.File;
import java.util.function.Predicate;

public class ParalyzerATB extends ParalyzerCore {

	private final AutomateTestBatchingPlugin plugin = new AutomateTestBatchingPlugin();

	public ParalyzerATB() {
		super();
		addPluginModule(plugin);
	}

	public void setSurefireReportsLocation(String absolutePath) {
		final File file =  new File(absolutePath);
		// Throws only when the path exists and is not a directory.
		if (!file.isDirectory() && file.exists()) {
			throw new IllegalArgumentException();
		}
		plugin.setSurefireReportsLocation(absolutePath);
	}

	public void setReportOutputFile(String absolutePath) {
		final File file =  new File(absolutePath);
		// An existing path must be a writable regular file; a missing one passes.
		if (file.exists() && (!file.isFile() || !file.canWrite())) {
			throw new IllegalArgumentException();
		}
		plugin.setAtbReportLocation(absolutePath);
	}

	/**
	 * Sets both the directory and the file name pattern used to find the weight reports.
	 */
	public void setReportsLocation(String location, String pattern) {
		final File file = new File(location);
		if (!file.isDirectory() && file.exists()) {
			throw new IllegalArgumentException();
		}
		plugin.setWeightsReportLocation(location);
		plugin.setWeightsFilenamePattern(pattern);
	}

	public void setTestsFilter(Predicate<? super TestSuite> filter) {
		this.plugin.setTestFilter(filter);
	}
}
