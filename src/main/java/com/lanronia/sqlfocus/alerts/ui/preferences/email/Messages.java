/*
 * Holds the localized strings for the email preference pages. The static initializer calls
 * NLS.initializeMessages, which assigns each public static String field the value stored under the
 * same key in the bundle named by BUNDLE_NAME. Pages read the fields directly, as Messages.X.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences.email;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS{
	
    /**
     * Resolved by NLS as a properties bundle in this package.
     */
    private static final String BUNDLE_NAME = "com.lanronia.sqlfocus.alerts.ui.preferences.email.Messages"; //$NON-NLS-1$
    /**
     * Field names double as bundle keys, so renaming a field requires renaming its key.
     */
    public static String ContactInputDialog_0;
    public static String ContactInputDialog_1;
    public static String ContactInputDialog_10;
    public static String ContactInputDialog_2;
    public static String ContactInputDialog_3;
    public static String ContactInputDialog_4;
    public static String ContactInputDialog_5;
    public static String ContactInputDialog_6;
    public static String ContactInputDialog_7;
    public static String ContactInputDialog_8;
    public static String ContactInputDialog_9;
    public static String EmailContactsPreferencePage_0;
    public static String EmailContactsPreferencePage_1;
    public static String EmailContactsPreferencePage_10;
    public static String EmailContactsPreferencePage_11;
    public static String EmailContactsPreferencePage_2;
    public static String EmailContactsPreferencePage_3;
    public static String EmailContactsPreferencePage_4;
    public static String EmailContactsPreferencePage_5;
    public static String EmailContactsPreferencePage_6;
    public static String EmailContactsPreferencePage_7;
    public static String EmailContactsPreferencePage_8;
    public static String EmailContactsPreferencePage_9;
    public static String EmailSettingsPreferencePage_0;
    public static String EmailSettingsPreferencePage_1;
    public static String EmailSettingsPreferencePage_2;
    public static String EmailSettingsPreferencePage_3;
    public static String EmailSettingsPreferencePage_4;
    public static String EmailSettingsPreferencePage_5;
    public static String EmailSettingsPreferencePage_6;
    public static String EmailSettingsPreferencePage_7;
    public static String EmailSettingsPreferencePage_8;
    static {
        // Runs once when the class loads, before any field is read.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so the class is used only through its static fields.
     */
    private Messages() {
    }

}
