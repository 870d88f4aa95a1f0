package com.lanronia.sqlfocus.alerts.core.model;

/**
 * One way of telling the user that an alert fired
 */
public interface INotification {

	/**
	 * Sends the notification
	 */
	public void send();
}
