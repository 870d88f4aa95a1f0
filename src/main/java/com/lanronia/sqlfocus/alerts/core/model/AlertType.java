package com.lanronia.sqlfocus.alerts.core.model;

/**
 * The ways an alert notifies the user when it fires
 */
public enum AlertType {
	EMAIL,
	POPUP_NOTIFICATION
}
