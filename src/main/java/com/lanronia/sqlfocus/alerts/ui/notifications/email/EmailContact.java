package com.lanronia.sqlfocus.alerts.ui.notifications.email;

/**
 * A contact who receives the alert e-mails of the datasources linked to it
 */
public class EmailContact implements IEmailContact {

	private final String name;
	private final String emailAddress;

	public EmailContact(String name, String emailAddress) {
		this.name = name;
		this.emailAddress = emailAddress;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
}
