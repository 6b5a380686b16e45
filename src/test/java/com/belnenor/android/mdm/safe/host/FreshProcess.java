package com.belnenor.android.mdm.safe.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox (class loader) of its own, so that each starts as the app does after a fresh install
 * in a new process: the app keeps much in static fields (preferences cache, service instance, singletons, locks)
 * that would otherwise carry over from the test before.
 */
public class FreshProcess extends RobolectricTestRunner {

	public FreshProcess(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// a configuration of its own (naming a class that does not exist) gets the test a sandbox of its own
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
	}
}
