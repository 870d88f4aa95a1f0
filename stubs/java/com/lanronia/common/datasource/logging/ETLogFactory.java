/*
 * Stand-in for the host product's logging factory: hands on to commons-logging.
 */
package com.lanronia.common.datasource.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Plugin;

public final class ETLogFactory {

	private ETLogFactory() {
	}

	/**
	 * Returns the log of the class; the plug-in may be null while it has not started
	 */
	public static Log getLog(Plugin plugin, Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}
}
