/*
 * Stand-in for the host's plug-in framework API (org.osgi.framework), with the members this bundle
 * calls only. The host program implements it; the served osgi.core has no getAndroidContext().
 */
package org.osgi.framework;

import android.content.Context;

import java.util.Dictionary;

public interface BundleContext {
	Bundle getBundle();

	/** The host app's Android context, through which the bundle reads its own assets. */
	Context getAndroidContext();

	/**
	 * Returns a raw ServiceRegistration, where OSGi's method returns ServiceRegistration<?>.
	 */
	ServiceRegistration registerService(String clazz, Object service, Dictionary<String, ?> properties);
}
