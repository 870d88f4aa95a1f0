package com.lanronia.sqlfocus.alerts.ui.notifications;

import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertType;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.alerts.core.model.INotification;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.AlertEmailNotification;
import com.lanronia.sqlfocus.alerts.ui.notifications.popup.AlertPopupNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for sending notifications when {@link IAlert} raises
 * 
 *
 */
public enum AlertNotificationManager {
	
	/**
	 * Only instance of the {@link AlertNotificationManager}
	 */
	INSTANCE;
	
	/**
	 * Sends notification for {@link IAlert}, in the form that was set
	 * 
	 * @param alert
	 * @param snapshotTime Time when alert occoured. Used in the message body to notify user about time of the alert.
	 * @param actualValue The value that was the reason of the alert.
	 */
	public void sendNotifications(IAlert alert, Long snapshotTime, Float actualValue) {
		List<INotification> notifications = createNotifications(alert, snapshotTime, actualValue);
		for (INotification notification : notifications) {
			// Email notifications send on their own thread, so this loop does not wait for SMTP.
			notification.send();
		}
	}
	
	/**
	 * Adds one notification for each matching entry in the alert's type list, so a type listed
	 * twice gives two notifications. An empty list sends nothing.
	 */
	private List<INotification> createNotifications(IAlert alert, Long snapshotTime, Float actualValue) {
		// Read once per alert. While email is disabled, email entries are skipped, but popups are
		// still created.
		boolean canSendEmail = AlertManager.INSTANCE.isEmailEnabled();
		
		List<INotification> notifications = new ArrayList<INotification>();
		for (AlertType alertType : alert.getAlertTypes()) {
			if (AlertType.EMAIL.equals(alertType) && canSendEmail ) {
				notifications.add( new AlertEmailNotification(alert, snapshotTime,  actualValue));
			}
			if (AlertType.POPUP_NOTIFICATION.equals(alertType)) {
				notifications.add( new AlertPopupNotification(alert, snapshotTime, actualValue));
			}
		}
		
		return notifications;
	}
}
