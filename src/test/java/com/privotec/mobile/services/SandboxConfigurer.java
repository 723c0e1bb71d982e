/*
 * Robolectric sandbox configuration that stops the sandbox from instrumenting org.apache.http
 * classes. Those classes are then loaded from the test classpath instead of the Android jar's
 * copy.
 */
package com.privotec.mobile.services;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Leaves org.apache.http to the AWS SDK's own httpclient instead of android-all's old copy.
 */
public class SandboxConfigurer extends AndroidConfigurer {
	public SandboxConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		// Applied after the default rules, so everything else stays configured as usual.
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
