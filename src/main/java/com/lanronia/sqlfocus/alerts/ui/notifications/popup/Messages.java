/*
 * Holds the localized pattern for popup alert text, filled at class load from the bundle named by
 * BUNDLE_NAME, with field names matching keys.
 */
package com.lanronia.sqlfocus.alerts.ui.notifications.popup;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.lanronia.sqlfocus.alerts.ui.notifications.popup.Messages"; //$NON-NLS-1$

	public static String AlertNotificationItem_0;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {

	}
}
