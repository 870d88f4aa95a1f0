package com.lanronia.sqlfocus.alerts.core.model;

import com.lanronia.sqlfocus.alerts.core.AlertsPlugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Access to the preferences of the alerts: reset interval, SMTP settings and last used choices
 */
public final class AlertPreferences {

	/**
	 * Minutes during which a fired alert does not notify again
	 */
	public static final int ALERT_RESET_INTERVAL_DEFAULT = 5;

	private AlertPreferences() {
	}

	/**
	 * Returns the instance-scope preference node of the alerts core plug-in
	 */
	public static IEclipsePreferences getAlertsPreferenceStore() {
		return InstanceScope.INSTANCE.getNode(AlertsPlugin.PLUGIN_ID);
	}
}
