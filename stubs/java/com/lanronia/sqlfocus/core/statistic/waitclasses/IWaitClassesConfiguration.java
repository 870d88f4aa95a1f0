/*
 * Stand-in for the host product's monitoring engine: the wait classes of one server version.
 */
package com.lanronia.sqlfocus.core.statistic.waitclasses;

import com.lanronia.sqlfocus.core.statistic.StatisticEnum;

import java.util.List;

public interface IWaitClassesConfiguration {

	List<StatisticEnum> getStatistics();
}
