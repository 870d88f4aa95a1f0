/*
 * Edits SMTP settings kept in the alerts preference node returned by AlertPreferences. The stored
 * values are host, port (default 25), sender, an authorization flag (default true), user name, and
 * a password that is decrypted for display and encrypted on save. createContents fetches the node
 * first, because building the section reads each field's initial value from it. Edits and checkbox
 * toggles run validatePage, which sets the error message and page validity. performOk writes all
 * six keys back and flushes the node.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences.email;

import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.util.EncryptingService;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

public class EmailSettingsPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage {

    private IEclipsePreferences preferenceStore;

    private Text hostField;

    private Text hostPortField;

    private Text senderAddressField;

    private Button authorizationRequired;

    private Text userNameField;

    private Text userPasswordField;

    @Override
    protected Control createContents(Composite parent) {

	// Must be assigned before createEmailConfigurationSection, which reads stored values from it.
	preferenceStore = AlertPreferences.getAlertsPreferenceStore();
	
	GridLayout layout = new GridLayout();
	layout.marginWidth = 0;
	layout.marginHeight = 0;
	
	Composite body = new Composite(parent, SWT.NONE);
	body.setLayout(layout);

	createEmailConfigurationSection(body);
	
	applyDialogFont(body);
	return body;
    }

    @Override
    public void createControl(Composite parent) {
	super.createControl(parent);
	// The Defaults button only exists after super.createControl has built the page's buttons.
	getDefaultsButton().setVisible(false);
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    public boolean performOk() {
	preferenceStore.put("EMAIL_SMTP_HOST", hostField.getText()); //$NON-NLS-1$
	// Parses the port text; validatePage marks the page invalid while that text is not a number.
	preferenceStore.putInt("EMAIL_SMTP_PORT", Integer.valueOf(hostPortField.getText())); //$NON-NLS-1$
	preferenceStore.put("EMAIL_ADDRESS_FROM", senderAddressField.getText()); //$NON-NLS-1$
	preferenceStore.putBoolean("EMAIL_AUTHORIZATION_REQUIRED", authorizationRequired.getSelection()); //$NON-NLS-1$
	preferenceStore.put("EMAIL_USER_NAME", userNameField.getText()); //$NON-NLS-1$
	// Stored encrypted; createLoginSection decrypts the same key with EncryptingService, so both
	// sides must use it.
	preferenceStore.put("EMAIL_PASSWORD", EncryptingService.encrypt(userPasswordField.getText())); //$NON-NLS-1$
	
	try {
		// Writes the node to its backing store; a BackingStoreException is caught and ignored, and
		// performOk still returns true.
		preferenceStore.flush();
	} catch (BackingStoreException e) {}
	
	return true;
    }

    /***************************************************************************
     * EMAIL SETTINGS
     **************************************************************************/

    private void createEmailConfigurationSection(Composite parent) {

	// Each row is a label plus a field; the checkbox and the login composite span both columns.
	int layoutColumns = 2;

	Group group = new Group(parent, SWT.NULL);
	group.setText(Messages.EmailSettingsPreferencePage_0);
	group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	group.setLayout(new GridLayout(layoutColumns, false));

	// SMTP host
	Label hostLabel = new Label(group, SWT.NONE);
	hostLabel.setText(Messages.EmailSettingsPreferencePage_1);

	hostField = new Text(group, SWT.SINGLE | SWT.BORDER);
	hostField.setText(preferenceStore.get("EMAIL_SMTP_HOST", "")); //$NON-NLS-1$ //$NON-NLS-2$
	hostField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	// SMTP host port
	Label portLabel = new Label(group, SWT.NONE);
	portLabel.setText(Messages.EmailSettingsPreferencePage_2);

	hostPortField = new Text(group, SWT.SINGLE | SWT.BORDER);
	// Shows 25 when no port has been stored.
	hostPortField.setText(String.valueOf(preferenceStore.getInt("EMAIL_SMTP_PORT", 25))); //$NON-NLS-1$
	hostPortField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	hostPortField.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent e) {
		validatePage();
	    }
	});

	// Sender Address
	Label senderLabel = new Label(group, SWT.NONE);
	senderLabel.setText(Messages.EmailSettingsPreferencePage_3);

	senderAddressField = new Text(group, SWT.SINGLE | SWT.BORDER);
	senderAddressField.setText(preferenceStore.get("EMAIL_ADDRESS_FROM", "")); //$NON-NLS-1$ //$NON-NLS-2$
	senderAddressField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
		false));

	authorizationRequired = new Button(group, SWT.CHECK);
	authorizationRequired.setText(Messages.EmailSettingsPreferencePage_4);
	// Defaults to checked, so the login fields start enabled when nothing is stored.
	authorizationRequired.setSelection(preferenceStore.getBoolean("EMAIL_AUTHORIZATION_REQUIRED", true)); //$NON-NLS-1$
	GridData authGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
	authGridData.horizontalSpan = layoutColumns;
	authorizationRequired.setLayoutData(authGridData);
	authorizationRequired.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		enableLoginSection();
		validatePage();
	    }
	});

	// Built after the checkbox, because enableLoginSection reads its selection.
	createLoginSection(group);
    }

    private void enableLoginSection() {
	// Disabling keeps the fields' text, and performOk still saves it.
	boolean enable = authorizationRequired.getSelection();
	userNameField.setEnabled(enable);
	userPasswordField.setEnabled(enable);
    }

    private void createLoginSection(Group parent) {
	int layoutColumns = 2;
	// Indents the login labels by 12 pixels so they sit under the checkbox.
	int horizontalIndent = 12;

	Composite body = new Composite(parent, SWT.NONE);
	GridData bodyData = new GridData(SWT.FILL, SWT.FILL, true, false);
	bodyData.horizontalSpan = layoutColumns;
	body.setLayoutData(bodyData);
	body.setLayout(new GridLayout(layoutColumns, false));

	// User name
	Label userLabel = new Label(body, SWT.NONE);
	GridData userLabelData = new GridData(SWT.LEFT, SWT.FILL, false, false);
	userLabelData.horizontalIndent = horizontalIndent;
	userLabel.setLayoutData(userLabelData);
	userLabel.setText(Messages.EmailSettingsPreferencePage_5);

	userNameField = new Text(body, SWT.SINGLE | SWT.BORDER);
	userNameField.setText(preferenceStore.get("EMAIL_USER_NAME", "")); //$NON-NLS-1$ //$NON-NLS-2$
	userNameField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	userNameField.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent e) {
		validatePage();	
	    }
	});
	
	// Password
	Label passwordLabel = new Label(body, SWT.NONE);
	GridData passwordLabelData = new GridData(SWT.LEFT, SWT.FILL, false, false);
	passwordLabelData.horizontalIndent = horizontalIndent;
	passwordLabel.setLayoutData(passwordLabelData);
	passwordLabel.setText(Messages.EmailSettingsPreferencePage_6);

	userPasswordField = new Text(body, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
	userPasswordField.setText(EncryptingService.decrypt(preferenceStore.get("EMAIL_PASSWORD", ""))); //$NON-NLS-1$ //$NON-NLS-2$
	userPasswordField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
		false));
	userPasswordField.addModifyListener(new ModifyListener() {
	    @Override
	    public void modifyText(ModifyEvent e) {
		validatePage();	
	    }
	});
	
	// Applies the initial enabled state once both login fields exist.
	enableLoginSection();
    }

    /**
     * The port must be a number, credentials are checked only while authorization is checked, and
     * host and sender are never checked. Validation runs on edits and checkbox toggles, not when the
     * page is created.
     */
    private void validatePage() {
	String errorMessage = null;
	boolean validPage = true;
	
	try {
	    Integer.parseInt(hostPortField.getText());
	} catch (NumberFormatException e) {
	    errorMessage = Messages.EmailSettingsPreferencePage_8;
	    validPage = false;
	}
	// This check runs after the port check, so its message replaces the port message; e.g. port
	// "abc" with an empty user name shows message 7.
	if (authorizationRequired.getSelection()) {
	    if (StringUtils.isEmpty(userNameField.getText())
			|| StringUtils.isEmpty(userPasswordField.getText())) {
	    	errorMessage = Messages.EmailSettingsPreferencePage_7;
	    	validPage = false;
	    }	
	}

	// A null message clears any earlier error once every check passes.
	setErrorMessage(errorMessage);
	setValid(validPage);
    }
    
}
