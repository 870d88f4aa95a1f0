/*
 * At class initialization, NLS fills each public static String field from the bundle key with the
 * same name, supplying the e-mail subject, body pattern and error dialog texts.
 */
package com.lanronia.sqlfocus.alerts.ui.notifications.email;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.lanronia.sqlfocus.alerts.ui.notifications.email.Messages"; //$NON-NLS-1$
	public static String AlertEmailNotification_0;
	public static String AlertEmailNotification_1;
	public static String AlertEmailNotification_2;
	public static String AlertEmailNotification_3;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
