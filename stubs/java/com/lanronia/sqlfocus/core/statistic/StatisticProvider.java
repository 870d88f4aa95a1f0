/*
 * Stand-in for the host product's monitoring engine: the statistics of one server type, named
 * from the data file statistics.properties ("SERVERTYPE.STATISTIC=Display name"); a statistic
 * the file does not name shows its constant's name.
 */
package com.lanronia.sqlfocus.core.statistic;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class StatisticProvider implements IConfiguration, IStatisticProvider {

	private static final Properties NAMES = new Properties();

	static {
		try (InputStream in = StatisticProvider.class.getResourceAsStream("/statistics.properties")) {
			NAMES.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private final EnumServerType serverType;

	public StatisticProvider(EnumServerType serverType) {
		this.serverType = serverType;
	}

	@Override
	public IStatistic getStatistic(StatisticEnum statistic) {
		String name = NAMES.getProperty(serverType + "." + statistic, statistic.name());
		return () -> name;
	}
}
