/*
 * Stand-in for the host product's monitoring engine: the statistics that its data requests,
 * results and wait-class data name.
 */
package com.lanronia.sqlfocus.core.statistic;

public enum StatisticEnum {
	SNAPSHOT_TIME, SESSIONS_COUNT, ENGINE_COUNT, USER_ENGINE_COUNT, WAIT_EVENT, WAIT_CLASS,
	ON_CPU, CPU,
	USER_IO, SYSTEM_IO, CONCURRENCY, APPLICATION, COMMIT, CONFIGURATION, NETWORK, OTHER,
	LOCK, LATCH, BUFFER_IO
}
