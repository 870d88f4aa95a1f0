/*
 * Stand-in for the host product's monitoring engine: a statistic as one server type shows it.
 */
package com.lanronia.sqlfocus.core.statistic;

public interface IStatistic {

	String getName();
}
