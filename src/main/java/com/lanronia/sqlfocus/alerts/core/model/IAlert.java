package com.lanronia.sqlfocus.alerts.core.model;

import com.lanronia.common.datasource.core.support.IETDatasource;

import java.util.List;

/**
 * An alert defined on a monitored datasource
 */
public interface IAlert {

	public String getName();

	/**
	 * Returns the datasource that the alert watches
	 */
	public IETDatasource getContext();

	/**
	 * Returns a text made from the alert's statistic, filter, operator and threshold
	 */
	public String getDescription();

	public List<AlertType> getAlertTypes();

	public AlertStatisticEnum getStatisticType();

	/**
	 * Returns the wait event pattern, the wait class statistic's name, or null
	 */
	public String getStatisticFilter();

	public AlertOperatorType getOperator();

	public int getThreshold();

	/**
	 * Whether the threshold is a multiple of the engine count
	 */
	public boolean isEngineCountUsed();

	/**
	 * Whether the value fires the alert against its fixed threshold
	 */
	public boolean verify(float value);

	/**
	 * Whether the value fires the alert against threshold x engine count; a null engine count
	 * does not fire
	 */
	public boolean verify(Integer engineCount, float value);
}
