package com.lanronia.sqlfocus.alerts.ui.notifications.email;

/**
 * Basic interface for contact information required by the SMTP protocol
 * 
 *
 */
public interface IEmailContact {
	
	/**
	 * Returns contact name
	 * 
	 * @return name of this contact
	 */
	public String getName();
	
	/**
	 * Returns contact's email address
	 * 
	 * @return email address
	 */
	public String getEmailAddress();
	
}
