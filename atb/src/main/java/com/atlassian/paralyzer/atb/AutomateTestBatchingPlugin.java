/*
 * Configures one Guice module that sets up test runs with batching. It binds a JUnit 5 engine and
 * a JUnit 4 engine, the result collectors, the report locations, the timing listeners and a
 * default rerun strategy. It then installs a local runner module and TestBatchingPlugin as inner
 * modules. Settings arrive through the setters or setPluginSettings and must be in place before
 * configure runs, because configure fills in defaults and then reads the fields. The setUp,
 * setUpProcessorsChain and tearDown calls are passed on to the inner modules in list order.
 */
package com.atlassian.paralyzer.atb;

import com.atlassian.paralyzer.api.PluginModule;
import com.atlassian.paralyzer.api.Settings;
import com.atlassian.paralyzer.api.TestEngine;
import com.atlassian.paralyzer.api.TestResultCollector;
import com.atlassian.paralyzer.api.TestSuite;
import com.atlassian.paralyzer.api.TestSuiteProcessorChain;
import com.atlassian.paralyzer.api.annotations.AutoLoad;
import com.atlassian.paralyzer.api.engine.AfterEach;
import com.atlassian.paralyzer.api.engine.AfterSuite;
import com.atlassian.paralyzer.api.engine.BeforeEach;
import com.atlassian.paralyzer.api.engine.BeforeSuite;
import com.atlassian.paralyzer.api.engine.LogInterceptor;
import com.atlassian.paralyzer.api.engine.RerunStrategy;
import com.atlassian.paralyzer.atb.batching.SuiteBasedTimeWeightsCollector;
import com.atlassian.paralyzer.atb.batching.TimeWeightsCollector;
import com.atlassian.paralyzer.components.runner.local.LocalRunnerModule;
import com.atlassian.paralyzer.core.ConsoleLogInterceptor;
import com.atlassian.paralyzer.core.reporting.SuiteExecutionTimeListener;
import com.atlassian.paralyzer.core.reporting.SurefireReportCollector;
import com.atlassian.paralyzer.core.reporting.TestExecutionTimeListener;
import com.atlassian.paralyzer.engine.junit4.JUnit4TestEngine;
import com.atlassian.paralyzer.engine.junit5.JUnit5TestEngine;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoLoad
public class AutomateTestBatchingPlugin extends PluginModule {
	private static final Logger log = LoggerFactory.getLogger(AutomateTestBatchingPlugin.class);

	/**
	 * Fixed-size list, always holding the local runner first and the batching plugin second; every
	 * lifecycle call is passed on in that order.
	 */
	private final List<PluginModule> innerPlugins;
	/**
	 * Held as its own field so the weights setters can reach it before configure installs it.
	 */
	private final TestBatchingPlugin testBatchingPlugin = new TestBatchingPlugin();

	/**
	 * One instance is bound to both BeforeEach and AfterEach, so the same object sees the start
	 * and the end of every test; the suite listener is shared the same way.
	 */
	private final TestExecutionTimeListener testExecutionTimeListener = new TestExecutionTimeListener();
	private final SuiteExecutionTimeListener suiteExecutionTimeListener = new SuiteExecutionTimeListener();

	/**
	 * A null location means unset; setDefaultValues replaces it during configure.
	 */
	private String surefireReportsLocation = null;
	private String atbReportLocation = null;
	/**
	 * When this stays null, setUpProcessorsChain adds no filtering processor.
	 */
	private Predicate<? super TestSuite> testFilter = null;
	private boolean suiteBaseCollecting = true;


	public AutomateTestBatchingPlugin() {
		innerPlugins = Arrays.asList(new LocalRunnerModule(), testBatchingPlugin);
	}

	@Override
	public void setUp(Settings settings) {
		innerPlugins.forEach(pluginModule -> pluginModule.setUp(settings));
	}

	/**
	 * Acts only when mavenPluginActivation is exactly "true"; any other value leaves the map
	 * ignored. Report locations are copied even when absent, and a null then falls back to a
	 * default in configure. Weights settings are passed on only when present, so
	 * TestBatchingPlugin keeps its own defaults otherwise.
	 */
	@SuppressWarnings("unchecked")
	public void setPluginSettings(Map<String, String> settings) {
		if("true".equals(settings.get("mavenPluginActivation"))) {
			log.info("Running plugin under maven");

			// Report locations
			this.setSurefireReportsLocation(settings.get("surefireReportsLocation"));
			this.setAtbReportLocation(settings.get("atbReportLocation"));
			if (settings.get("weightsFilenamePattern") != null) {
				this.setWeightsFilenamePattern(settings.get("weightsFilenamePattern"));
			}
			if (settings.get("weightsReportsLocation") != null) {
				this.setWeightsReportLocation(settings.get("weightsReportsLocation"));
			}

			// TestFilter
			if (settings.get("testFilter") != null) {
				try {
					// Loads the named class and calls its no-arg constructor. A missing class, a
					// failing constructor or an object that is not a Predicate is logged and
					// rethrown unchecked.
					this.setTestFilter((Predicate<? super TestSuite>) Class.forName(settings.get("testFilter")).newInstance());
				} catch (Exception e) {
					log.error("Error during loading testFilter class", e);
					throw new RuntimeException(e);
				}
			}


		}
	}

	@Override
	public void tearDown() {
		innerPlugins.forEach(PluginModule::tearDown);
	}

	@Override
	public void setUpProcessorsChain(TestSuiteProcessorChain chain) {
		// The inner modules register their processors first; the filter is added afterwards
		// through addProcessorAtBegin.
		innerPlugins.forEach(pluginModule -> pluginModule.setUpProcessorsChain(chain));
		if (testFilter != null) {
			chain.addProcessorAtBegin(new FilteringProcessor(testFilter));
		}
	}

	@Override
	protected void configure() {
		// Must come before the bindings below, because new File(null) throws a
		// NullPointerException.
		setDefaultValues();
		final Multibinder<TestEngine> testEngineBinder = Multibinder.newSetBinder(binder(), TestEngine.class);
		// Goes through a provider so Guice injects its RerunStrategy and LogInterceptor before the
		// engine is built. Singletons, so the core's listeners and the runners share the engines.
		testEngineBinder.addBinding().toProvider(JUnit5Provider.class).in(Singleton.class);
		testEngineBinder.addBinding().to(JUnit4TestEngine.class).in(Singleton.class);

		final Multibinder<TestResultCollector> collectorBinder = Multibinder.newSetBinder(binder(), TestResultCollector.class);
		collectorBinder.addBinding().to(SurefireReportCollector.class);
		if (suiteBaseCollecting) {
			collectorBinder.addBinding().to(SuiteBasedTimeWeightsCollector.class);
		} else {
			collectorBinder.addBinding().to(TimeWeightsCollector.class);
		}

		bind(LogInterceptor.class).to(ConsoleLogInterceptor.class);

		// The supplier reads atbReportLocation each time get is called, so the file follows the
		// field's current value. The reportsDirectory file, by contrast, is fixed at configure
		// time.
		bind(new TypeLiteral<Supplier<File>>() {}).annotatedWith(Names.named("atb-report-location-provider")).
				toInstance(() -> new File(atbReportLocation));

		bind(File.class).annotatedWith(Names.named("reportsDirectory"))
				.toInstance(new File(surefireReportsLocation));

		// The provider is unscoped and builds a new RerunStrategy with only the interface defaults
		// on every injection.
		bind(RerunStrategy.class).toProvider(() -> new RerunStrategy() {});

		Multibinder.newSetBinder(binder(), BeforeEach.class).addBinding().toInstance(testExecutionTimeListener);

		Multibinder.newSetBinder(binder(), AfterEach.class).addBinding().toInstance(testExecutionTimeListener);

		Multibinder.newSetBinder(binder(), BeforeSuite.class).addBinding().toInstance(suiteExecutionTimeListener);
		Multibinder.newSetBinder(binder(), AfterSuite.class).addBinding().toInstance(suiteExecutionTimeListener);

		// The inner modules join this same injector, so their bindings, such as the execution
		// strategy, sit next to the ones above.
		innerPlugins.forEach(this::install);

	}

	/**
	 * If neither setter was called, reports go to "target/test-reports/" and the batching report
	 * to "atb-reports/atb-weights.xml", both relative to the working directory.
	 */
	private void setDefaultValues(){
		if (surefireReportsLocation == null) {
			this.surefireReportsLocation = "target/test-reports/";
		}
		if (atbReportLocation == null) {
			this.atbReportLocation = "atb-reports/atb-weights.xml";
		}
	}

	/**
	 * Passed to the batching plugin, which reads it when a weight calculator is provided.
	 */
	public void setWeightsReportLocation(String location) {
		this.testBatchingPlugin.setTestWeightsLocation(location);
	}

	public void setWeightsFilenamePattern(String pattern){
		this.testBatchingPlugin.setTestWeightsFilesPattern(pattern);
	}

	public void setSurefireReportsLocation(String surefireReportsLocation) {
		this.surefireReportsLocation = surefireReportsLocation;
	}

	public void setAtbReportLocation(String atbReportLocation) {
		this.atbReportLocation = atbReportLocation;
	}

	public void setTestFilter(Predicate<? super TestSuite> testFilter) {
		this.testFilter = testFilter;
	}

	public void setSuiteBaseCollecting(boolean suiteBaseCollecting) {
		this.suiteBaseCollecting = suiteBaseCollecting;
	}

	/**
	 * Guice injects the fields before get is called. The engine calls excludeVintage, and
	 * JUnit4TestEngine is bound separately.
	 */
	private static class JUnit5Provider implements Provider<TestEngine> {
		@Inject
		private RerunStrategy rerunStrategy;
		@Inject
		private LogInterceptor logInterceptor;

		@Override
		public TestEngine get() {
			return new JUnit5TestEngine(logInterceptor, rerunStrategy)
					.excludeVintage();
		}
	}
}
