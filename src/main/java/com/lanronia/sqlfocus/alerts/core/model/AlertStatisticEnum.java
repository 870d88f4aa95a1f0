package com.lanronia.sqlfocus.alerts.core.model;

/**
 * What an alert counts in the monitored sessions
 */
public enum AlertStatisticEnum {
	ACTIVE_SESSIONS("Active sessions"), //$NON-NLS-1$
	SESSIONS_IN_WAIT("Sessions in wait"), //$NON-NLS-1$
	SESSIONS_IN_WAIT_CLASS("Sessions in wait class"), //$NON-NLS-1$
	ACTIVE_SESSIONS_NOT_ON_CPU("Active sessions not on CPU"); //$NON-NLS-1$

	private final String label;

	private AlertStatisticEnum(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
