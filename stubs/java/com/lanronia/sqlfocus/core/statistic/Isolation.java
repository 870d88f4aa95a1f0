/*
 * Stand-in for the host product's monitoring engine: a condition on one statistic that a data
 * request puts on the rows it counts. Texts compare ignoring case; LIKE takes SQL's % and _.
 */
package com.lanronia.sqlfocus.core.statistic;

import java.util.regex.Pattern;

public class Isolation {

	private final StatisticEnum statistic;
	private final IsolationType type;
	private final Object value;

	public Isolation(StatisticEnum statistic, IsolationType type, Object value) {
		this.statistic = statistic;
		this.type = type;
		this.value = value;
	}

	public StatisticEnum getStatistic() {
		return statistic;
	}

	/**
	 * Whether a row whose statistic has the given value passes this isolation
	 */
	public boolean accept(Object rowValue) {
		switch (type) {
		case GTE:
			return ((Number) rowValue).doubleValue() >= ((Number) value).doubleValue();
		case LIKE:
			return String.valueOf(rowValue).matches("(?is)" + likeToRegex(String.valueOf(value)));
		case EQUALS:
			return String.valueOf(rowValue).equalsIgnoreCase(String.valueOf(value));
		case NOT_EQUALS:
		default:
			return !String.valueOf(rowValue).equalsIgnoreCase(String.valueOf(value));
		}
	}

	private static String likeToRegex(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[%_])|(?<=[%_])")) {
			regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
		}
		return regex.toString();
	}
}
