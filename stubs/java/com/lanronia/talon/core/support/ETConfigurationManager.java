/*
 * Stand-in for the host product's datasource configuration: the datasources are read once from
 * the data file datasources.csv on the class path (id, name, server type, version, engine count).
 */
package com.lanronia.talon.core.support;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ETConfigurationManager {

	private static final String DATA_FILE = "/datasources.csv";

	private static List<IETDatasource> datasources;

	private ETConfigurationManager() {
	}

	/**
	 * Returns a new array of every configured datasource
	 */
	public static synchronized IETDatasource[] getDatasources() {
		if (datasources == null) {
			datasources = load();
		}
		return datasources.toArray(new IETDatasource[0]);
	}

	/**
	 * Returns the datasource with that identifier, ignoring case, or null
	 */
	public static IETDatasource getDatasourcebyID(String id) {
		for (IETDatasource datasource : getDatasources()) {
			if (datasource.getUniqueIdentifier().equalsIgnoreCase(id)) {
				return datasource;
			}
		}
		return null;
	}

	private static List<IETDatasource> load() {
		List<IETDatasource> loaded = new ArrayList<IETDatasource>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ETConfigurationManager.class.getResourceAsStream(DATA_FILE), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(",");
				loaded.add(new ConfiguredDatasource(fields[0].trim(), fields[1].trim(),
						EnumServerType.valueOf(fields[2].trim()), new ServerVersion(fields[3]),
						Integer.parseInt(fields[4].trim())));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return loaded;
	}
}
