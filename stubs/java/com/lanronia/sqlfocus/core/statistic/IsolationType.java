/*
 * Stand-in for the host product's monitoring engine: how an isolation compares a row's value.
 */
package com.lanronia.sqlfocus.core.statistic;

public enum IsolationType {
	GTE, LIKE, EQUALS, NOT_EQUALS
}
