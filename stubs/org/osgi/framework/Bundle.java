/*
 * Stand-in for the host's plug-in framework API (org.osgi.framework), with the members this bundle
 * calls only. The host program implements it.
 */
package org.osgi.framework;

/**
 * Declares only getBundleId, unlike OSGi's Bundle, which makes it a functional interface that
 * HostContext implements with a lambda.
 */
public interface Bundle {
	long getBundleId();
}
