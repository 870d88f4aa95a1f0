/*
 * Stand-in for the host product's monitoring engine: the statistics of one server type.
 */
package com.lanronia.sqlfocus.core.statistic;

public interface IStatisticProvider {

	IStatistic getStatistic(StatisticEnum statistic);
}
