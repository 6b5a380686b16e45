package com.belnenor.android.mdm.safe.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a process of its own, as a device runs the app: a fresh Robolectric sandbox per test, so the
 * app's static state (its singletons, caches and the service instance) starts anew like after a process start.
 */
public class DeviceRunner extends RobolectricTestRunner {


	public DeviceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The made-up class name differs per test method, so each method gets its own
		// configuration and no two methods share a sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
	}
}
