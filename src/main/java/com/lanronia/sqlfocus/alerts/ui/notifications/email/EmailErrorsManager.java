package com.lanronia.sqlfocus.alerts.ui.notifications.email;

import com.lanronia.sqlfocus.alerts.core.model.AlertManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;

/**
 * Manager for controlling display of the error messages re: email notification
 * 
 *
 */
public enum EmailErrorsManager {
	
	/**
	 * Only instance of the {@link EmailErrorsManager}
	 */
	INSTANCE;
	
	/**
	 * Starts true so the first error is shown. It is cleared as soon as a dialog is queued and
	 * stays false until setShowErrors re-arms it.
	 */
	private Boolean showError = true;
	
	/**
	 * Shows error message if the appropriate flag was set
	 * 
	 * @param message message to be shown
	 */
	public void showErrorMessage(final String message) {
		synchronized (this) {
			if (showError) {
				showError = false;
				// The dialog must open on the UI thread, because errors arrive from the SendMail
				// threads.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						MessageDialogWithToggle dialog = MessageDialogWithToggle.openError(
								Display.getDefault().getActiveShell(),
								Messages.AlertEmailNotification_1, 
								message, 
								Messages.AlertEmailNotification_2, 
								true, // toggle checked initially
								null, 
								null);
						// The toggle starts checked, so plain OK disables email. Email stays
						// enabled only if the user unchecks the toggle first.
						if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
							AlertManager.INSTANCE.setEmailEnabled(!dialog.getToggleState());
						}
					}
				});
			}
		}
	}
	
	/**
	 * Sets flag for showing/suppressing error messages for sending email
	 * @param value
	 */
	public synchronized void setShowErrors(boolean value) {
		showError = value;
	}
	
}
