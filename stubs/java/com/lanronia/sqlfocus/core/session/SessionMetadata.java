/*
 * Stand-in for the host product's monitoring engine: what a session watches and since when.
 */
package com.lanronia.sqlfocus.core.session;

import com.lanronia.common.datasource.core.support.IETDatasource;

public class SessionMetadata {

	private final IETDatasource datasource;
	private final long startTime;

	public SessionMetadata(IETDatasource datasource, long startTime) {
		this.datasource = datasource;
		this.startTime = startTime;
	}

	public IETDatasource getDatasource() {
		return datasource;
	}

	/**
	 * Epoch milliseconds at which the session started
	 */
	public Long getStartTime() {
		return startTime;
	}
}
