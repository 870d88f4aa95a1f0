/*
 * Turns one fired alert into an entry for the popup notifier: the constructor hands the alert's
 * name to the notifier base class as the entry title with the info icon, and getDescription builds
 * the body text from the alert plus the fire time and measured value kept here.
 */
package com.lanronia.sqlfocus.alerts.ui.notifications.popup;

import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.talon.notifier.NotificationItem;
import com.lanronia.talon.notifier.util.OwlUI;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.swt.events.MouseEvent;

public class AlertNotificationItem extends NotificationItem {
	
	private final IAlert alert;
	protected Long snapshotTime;
	protected Float actualValue;

	public AlertNotificationItem(IAlert alert, Long snapshotTime, Float actualValue) {
		super(alert.getName(), OwlUI.INFO, null);
		this.alert = alert;
		this.snapshotTime = snapshotTime;
		this.actualValue = actualValue;
	}

	public String getDescription() {
		// snapshotTime is read as epoch milliseconds. A null value throws on unboxing. LONG gives
		// the date and the time of day the alert fired.
		String date = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG, Locale.getDefault()).format(new Date(snapshotTime));
		// The localized pattern gets four arguments in this order: context display text, formatted
		// date, alert description and actualValue, so placeholders {0} to {3} in the bundle text
		// must follow that order.
		String body = MessageFormat.format(Messages.AlertNotificationItem_0,
				alert.getContext().getDisplayText(), 
				date,
				alert.getDescription(),
				actualValue);
		return body;
	}
	
	@Override
	public void open(MouseEvent e) {
		super.open(e);
	}

	@Override
	public int compareTo(NotificationItem o) {
		return 1;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alert == null) ? 0 : alert.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by instance only, while hashCode depends on the alert, so two items for the
		// same alert stay unequal.
		return this == obj;
	}

}
