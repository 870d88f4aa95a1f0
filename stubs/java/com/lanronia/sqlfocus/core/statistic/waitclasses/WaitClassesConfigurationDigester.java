/*
 * Stand-in for the host product's monitoring engine: reads the wait classes of a server type per
 * version from the data file waitclasses.properties ("SERVERTYPE.version=STATISTIC,...").
 */
package com.lanronia.sqlfocus.core.statistic.waitclasses;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class WaitClassesConfigurationDigester {

	/**
	 * Returns the server type's configurations by version, in ascending version order
	 */
	public Map<ServerVersion, IWaitClassesConfiguration> loadWaitClassesConfiguration(EnumServerType serverType) {
		Properties data = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/waitclasses.properties")) {
			data.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<ServerVersion, IWaitClassesConfiguration> configs = new TreeMap<ServerVersion, IWaitClassesConfiguration>();
		String prefix = serverType.name() + ".";
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				List<StatisticEnum> statistics = new ArrayList<StatisticEnum>();
				for (String name : data.getProperty(key).split(",")) {
					if (!name.isBlank()) {
						statistics.add(StatisticEnum.valueOf(name.trim()));
					}
				}
				configs.put(new ServerVersion(key.substring(prefix.length())), () -> statistics);
			}
		}
		return configs;
	}
}
