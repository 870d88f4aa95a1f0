/*
 * Holds the localized strings for the alert preference page and the alert input dialog. The static
 * block loads the bundle named by BUNDLE_NAME and gives each public static String field the value
 * whose key equals the field name.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.lanronia.sqlfocus.alerts.ui.preferences.Messages"; //$NON-NLS-1$

	public static String AlertInputDialog_0;
	public static String AlertInputDialog_1;
	public static String AlertInputDialog_2;
	public static String AlertInputDialog_3;
	public static String AlertInputDialog_4;
	public static String AlertInputDialog_5;
	public static String AlertInputDialog_6;
	public static String AlertInputDialog_7;
	public static String AlertInputDialog_8;
	public static String AlertInputDialog_9;
	public static String AlertInputDialog_10;
	public static String AlertInputDialog_11;
	public static String AlertInputDialog_12;
	public static String AlertInputDialog_13;
	public static String AlertInputDialog_14;
	public static String AlertInputDialog_15;
	public static String AlertInputDialog_16;
	public static String AlertInputDialog_17;
	/**
	 * Uses on the page: 0 to 2 are column headers, 3, 6 and 7 the Add, Edit and Remove buttons, 4
	 * and 5 the add dialog, 10 and 11 the edit dialog, 8 and 9 the remove confirmation, and 12 and
	 * 13 the labels around the interval spinner.
	 */
	public static String AlertsPreferencePage_0;
	public static String AlertsPreferencePage_1;
	public static String AlertsPreferencePage_2;
	public static String AlertsPreferencePage_3;
	public static String AlertsPreferencePage_4;
	public static String AlertsPreferencePage_5;
	public static String AlertsPreferencePage_6;
	public static String AlertsPreferencePage_7;
	public static String AlertsPreferencePage_8;
	public static String AlertsPreferencePage_9;
	public static String AlertsPreferencePage_10;
	public static String AlertsPreferencePage_11;
	public static String AlertsPreferencePage_12;
	public static String AlertsPreferencePage_13;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {

	}
}
