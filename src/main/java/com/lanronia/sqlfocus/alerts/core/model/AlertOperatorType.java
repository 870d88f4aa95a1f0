package com.lanronia.sqlfocus.alerts.core.model;

/**
 * Comparison between the measured value and the alert threshold
 */
public enum AlertOperatorType {
	GTE(">="); //$NON-NLS-1$

	private final String symbol;

	private AlertOperatorType(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Applies the operator: true when value compared with threshold holds
	 */
	public boolean apply(float value, float threshold) {
		return value >= threshold;
	}
}
