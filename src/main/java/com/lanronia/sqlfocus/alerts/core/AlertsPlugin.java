package com.lanronia.sqlfocus.alerts.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator for the alerts core. Its state location holds the stored alerts and contacts.
 */
public class AlertsPlugin extends Plugin {

	/**
	 * Plugin ID
	 */
	public static final String PLUGIN_ID = "com.lanronia.sqlfocus.alerts.core"; //$NON-NLS-1$

	// The shared instance
	private static AlertsPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance, null before start and after stop
	 */
	public static AlertsPlugin getDefault() {
		return plugin;
	}

}
