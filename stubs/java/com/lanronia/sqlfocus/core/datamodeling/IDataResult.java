/*
 * Stand-in for the host product's monitoring engine: one row of a data model.
 */
package com.lanronia.sqlfocus.core.datamodeling;

import com.lanronia.sqlfocus.core.statistic.StatisticEnum;

public interface IDataResult {

	/**
	 * Returns the row's value of the statistic, or null when the row has none
	 */
	Object getValue(StatisticEnum statistic);
}
