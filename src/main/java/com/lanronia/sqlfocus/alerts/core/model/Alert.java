/*
 * Holds one alert's rule, fixed at construction, and renders it as text. It decides whether a
 * measured value fires by passing the comparison to its operator, with the threshold optionally
 * scaled by an engine count. Persistence and lookup are left to AlertManager, which builds these
 * through createAlert.
 */
package com.lanronia.sqlfocus.alerts.core.model;

import com.lanronia.common.datasource.core.support.IETDatasource;

import java.util.ArrayList;
import java.util.List;

/**
 * An alert as the user defined it in the alerts preference page
 */
public class Alert implements IAlert {

	private static final String ENGINE_COUNT = " x engine count"; //$NON-NLS-1$

	private final String name;
	private final IETDatasource context;
	private final int threshold;
	private final boolean engineCountUsed;
	private final AlertStatisticEnum statisticType;
	private final String statisticFilter;
	private final AlertOperatorType operator;
	private final List<AlertType> alertTypes;

	public Alert(String name, IETDatasource context, int threshold, boolean engineCountUsed,
			AlertStatisticEnum statisticType, String statisticFilter, AlertOperatorType operator,
			List<AlertType> alertTypes) {
		this.name = name;
		this.context = context;
		this.threshold = threshold;
		this.engineCountUsed = engineCountUsed;
		this.statisticType = statisticType;
		this.statisticFilter = statisticFilter;
		this.operator = operator;
		// The caller's list is copied, so later changes to it do not reach the alert;
		// getAlertTypes returns this copy itself.
		this.alertTypes = new ArrayList<AlertType>(alertTypes);
	}

	public String getName() {
		return name;
	}

	public IETDatasource getContext() {
		return context;
	}

	public String getDescription() {
		// For SESSIONS_IN_WAIT, filter "db file%", GTE, threshold 3 and engine count used, the
		// steps below give: Sessions in wait 'db file%' >= 3 x engine count.
		StringBuilder build = new StringBuilder(statisticType.getLabel());
		// A null filter leaves out the quoted part, so ACTIVE_SESSIONS with threshold 2 reads
		// "Active sessions >= 2".
		if (statisticFilter != null) {
			build.append(" '").append(statisticFilter).append('\''); //$NON-NLS-1$
		}
		build.append(' ').append(operator.getSymbol()).append(' ').append(threshold);
		if (engineCountUsed) {
			build.append(ENGINE_COUNT);
		}
		return build.toString();
	}

	public List<AlertType> getAlertTypes() {
		return alertTypes;
	}

	public AlertStatisticEnum getStatisticType() {
		return statisticType;
	}

	public String getStatisticFilter() {
		return statisticFilter;
	}

	public AlertOperatorType getOperator() {
		return operator;
	}

	public int getThreshold() {
		return threshold;
	}

	public boolean isEngineCountUsed() {
		return engineCountUsed;
	}

	public boolean verify(float value) {
		return operator.apply(value, threshold);
	}

	public boolean verify(Integer engineCount, float value) {
		// The threshold is scaled in float before comparing: threshold 2 with engine count 4 gives
		// 8, so 7.9 does not fire and 8 does. A null engine count short-circuits to false before
		// it is unboxed.
		return engineCount != null && operator.apply(value, (float) threshold * engineCount);
	}

	@Override
	public String toString() {
		return name;
	}
}
