package com.lanronia.sqlfocus.alerts.ui.preferences;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.statistic.waitclasses.IWaitClassesConfiguration;
import com.lanronia.sqlfocus.core.statistic.waitclasses.WaitClassesConfigurationDigester;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches wait-class configurations per server type. Each type's version map is loaded once, on
 * first request.
 */
public enum WaitClassesConfigurationFactory {
	INSTANCE;
	
	private HashMap<EnumServerType, Map<ServerVersion, IWaitClassesConfiguration>> chartConfigs = new HashMap<EnumServerType, Map<ServerVersion,IWaitClassesConfiguration>>();
	
	public IWaitClassesConfiguration getConfiguration(EnumServerType serverType, ServerVersion serverVersion){
		Map<ServerVersion, IWaitClassesConfiguration> configs = chartConfigs.get(serverType);
		if (configs == null){ 
			WaitClassesConfigurationDigester digester = new WaitClassesConfigurationDigester();
			configs = digester.loadWaitClassesConfiguration(serverType);
			chartConfigs.put(serverType, configs);
		}
		IWaitClassesConfiguration config = configs.get(serverVersion);
		// With no exact version match, falls back to an entry with a lower version. The result
		// stays null when no key is lower.
		if (config == null) {
			//get the configuration for the previous version;
			ServerVersion version = null;
			for (ServerVersion version1 : configs.keySet()){
				if (version1.compareTo(serverVersion) < 0)
					version = version1;
			}
			if (version != null)
				config = configs.get(version);
			return config;
		}
		else 
			return config;
	}
}
