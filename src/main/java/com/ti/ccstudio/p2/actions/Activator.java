package com.ti.ccstudio.p2.actions;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle's context, through which RunInstallerAction reaches the p2 agent provider.
 */
public class Activator implements BundleActivator {
	static BundleContext scontext = null;

	@Override
	public void start(BundleContext context) throws Exception {
		scontext = context;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared on stop, so the context is null whenever this bundle is not started.
		scontext = null;
	}
}
