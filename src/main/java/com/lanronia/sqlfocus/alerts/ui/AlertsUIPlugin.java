package com.lanronia.sqlfocus.alerts.ui;

import com.lanronia.sqlfocus.alerts.ui.requests.AlertDataRequest;
import com.lanronia.sqlfocus.core.session.SessionStateListener;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator for the alerts UI. getDefault returns null before start has run and after stop.
 */
public class AlertsUIPlugin extends AbstractUIPlugin {
	
	/**
	 * Plugin ID
	 */
	public static final String PLUGIN_ID = "com.lanronia.sqlfocus.alerts.ui"; //$NON-NLS-1$

	// The shared instance
	private static AlertsUIPlugin plugin;
	
	/**
	 * The constructor
	 */
	public AlertsUIPlugin() {
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start( BundleContext context ) throws Exception {
		super.start( context );
		// Set only after super.start returns, so getDefault never hands out an instance whose
		// start failed.
		plugin = this;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop( BundleContext context ) throws Exception {
		// remove plugin pointer
		plugin = null;
		// The shared instance is cleared before the superclass shuts down, so no caller can reach
		// a plugin that is stopping.
		super.stop( context );
	}
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static AlertsUIPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Registers a new {@link SessionStateListener} for the Alert Monitor to take snapshots data from
	 * 
	 * @param statisticProvider {@link IStatisticProvider} to be used for registration
	 * 
	 * @return {@link SessionStateListener} registered in the plugin
	 */
	public SessionStateListener getNewAlertSessionStateListener(IStatisticProvider statisticProvider) {
		// Each call builds a new AlertDataRequest, and this method keeps no reference to it.
		return new AlertDataRequest(statisticProvider);
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * 
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor( String path ) {
		// Resolves the path against this bundle's own ID.
		return getImageDescriptor( PLUGIN_ID, path );
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param pluginId the pluginID name to which the path is related to
	 * @param path the path
	 * 
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor( String pluginId, String path ) {
		return imageDescriptorFromPlugin( pluginId, path );
	}

}
