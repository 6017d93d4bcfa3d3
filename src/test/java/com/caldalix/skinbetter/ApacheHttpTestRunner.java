/*
 * Runs Robolectric tests with a class-loader configuration that leaves org.apache.http to the
 * normal class path. Every Apache HTTP class a test touches then comes from the same library.
 */
package com.caldalix.skinbetter;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the Apache HTTP client taken whole from the class path. The upload
 * uses Android's legacy Apache library, which the build stands in for with httpclient, but
 * Robolectric's Android jar still holds a few Apache classes of its own (SSLSocketFactory among
 * them) that don't fit httpclient's and break its HTTPS.
 */
public class ApacheHttpTestRunner extends RobolectricTestRunner {

	public ApacheHttpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from Robolectric's own configuration for this test method, so the Apache package
		// exclusion is the only change.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
