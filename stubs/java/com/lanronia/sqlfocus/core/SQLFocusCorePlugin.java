/*
 * Stand-in for the host product's monitoring engine plug-in: finds the running sessions and the
 * statistics of each server type.
 */
package com.lanronia.sqlfocus.core;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.session.SampledSession;
import com.lanronia.sqlfocus.core.sessionmanager.ISessionManager;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one shared map of sessions by id, and each session serves as its own session manager;
 * statistic providers are made anew from the server type alone.
 */
public final class SQLFocusCorePlugin {

	private static final SQLFocusCorePlugin PLUGIN = new SQLFocusCorePlugin();

	private final Map<String, SampledSession> sessions = new ConcurrentHashMap<String, SampledSession>();

	private SQLFocusCorePlugin() {
	}

	public static SQLFocusCorePlugin getDefault() {
		return PLUGIN;
	}

	public void addSession(SampledSession session) {
		sessions.put(session.getId(), session);
	}

	public ISessionManager getSessionManager(String sessionId) {
		return sessions.get(sessionId);
	}

	public IStatisticProvider getStatisticProvider(String sessionId) {
		return new StatisticProvider(sessions.get(sessionId).getDatasource().getServerType());
	}

	public IConfiguration getStatisticProvider(EnumServerType serverType, ServerVersion version) {
		return new StatisticProvider(serverType);
	}
}
