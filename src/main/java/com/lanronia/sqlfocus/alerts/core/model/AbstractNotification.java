package com.lanronia.sqlfocus.alerts.core.model;

/**
 * Keeps the fired alert, the snapshot time (epoch milliseconds) and the value that fired it for
 * the notifications that send it.
 */
public abstract class AbstractNotification implements INotification {

	protected IAlert alert;
	protected Long snapshotTime;
	protected Float actualValue;

	public AbstractNotification(IAlert alert, Long snapshotTime, Float actualValue) {
		this.alert = alert;
		this.snapshotTime = snapshotTime;
		this.actualValue = actualValue;
	}
}
