package com.nortetec.elist;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as every test runs it: android-all carries old copies of a few org.apache.http
 * classes, and the app is built against httpclient 4.5, so that package comes from the class
 * path (where the pom puts httpclient before android-all), not from android-all.
 */
public class AppTestRunner extends RobolectricTestRunner
{
	public AppTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// Robolectric does not acquire a package left out this way. The class path's httpclient
		// classes are used instead of android-all's.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
