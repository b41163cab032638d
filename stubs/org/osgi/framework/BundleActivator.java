/*
 * Stand-in for the host's plug-in framework API (org.osgi.framework), with the members this bundle
 * calls only. The host program implements it; the served osgi.core has no getAndroidContext().
 */
package org.osgi.framework;

public interface BundleActivator {
	void start(BundleContext context) throws Exception;

	void stop(BundleContext context) throws Exception;
}
