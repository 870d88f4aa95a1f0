/*
 * Gives the wait-classes configuration for a server type and version. All versions of a type are
 * loaded once through WaitClassesConfigurationDigester and cached in this singleton's map. An
 * exact version match is returned directly; otherwise a configured version lower than the
 * requested one is used, and null comes back when none is lower.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.statistic.waitclasses.IWaitClassesConfiguration;
import com.lanronia.sqlfocus.core.statistic.waitclasses.WaitClassesConfigurationDigester;

import java.util.HashMap;
import java.util.Map;

public enum WaitClassesConfigurationFactory {
	INSTANCE;
	
	private HashMap<EnumServerType, Map<ServerVersion, IWaitClassesConfiguration>> waitClassesConfigs = new HashMap<EnumServerType, Map<ServerVersion,IWaitClassesConfiguration>>();
	
	public IWaitClassesConfiguration getConfiguration(EnumServerType serverType, ServerVersion serverVersion){
		Map<ServerVersion, IWaitClassesConfiguration> configs = waitClassesConfigs.get(serverType);
		if (configs == null){ 
			WaitClassesConfigurationDigester digester = new WaitClassesConfigurationDigester();
			configs = digester.loadWaitClassesConfiguration(serverType);
			waitClassesConfigs.put(serverType, configs);
		}
		IWaitClassesConfiguration config = configs.get(serverVersion);
		if (config == null) {
			//get the configuration for the previous version;
			ServerVersion version = null;
			// When several configured versions are lower, the one kept is the last lower key in
			// the map's iteration order, not necessarily the highest.
			for (ServerVersion configuredVersion : configs.keySet()){
				if (configuredVersion.compareTo(serverVersion) < 0)
					version = configuredVersion;
			}
			if (version != null)
				config = configs.get(version);
			return config;
		}
		else 
			return config;
	}
}
