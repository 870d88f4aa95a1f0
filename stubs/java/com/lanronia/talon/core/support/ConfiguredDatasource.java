/*
 * Stand-in for the host product's datasource: one row of the datasources data file.
 */
package com.lanronia.talon.core.support;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;

public class ConfiguredDatasource implements IETDatasource {

	private final String id;
	private final String name;
	private final EnumServerType serverType;
	private final ServerVersion version;
	private final int engineCount;

	public ConfiguredDatasource(String id, String name, EnumServerType serverType, ServerVersion version, int engineCount) {
		this.id = id;
		this.name = name;
		this.serverType = serverType;
		this.version = version;
		this.engineCount = engineCount;
	}

	public String getUniqueIdentifier() {
		return id;
	}

	public String getDisplayText() {
		return name;
	}

	public EnumServerType getServerType() {
		return serverType;
	}

	public ServerVersion getServerVersionNumber() {
		return version;
	}

	/**
	 * Number of engines (CPUs) of the monitored server
	 */
	public int getEngineCount() {
		return engineCount;
	}

	@Override
	public String toString() {
		return name;
	}
}
