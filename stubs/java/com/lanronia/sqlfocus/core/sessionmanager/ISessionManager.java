/*
 * Stand-in for the host product's monitoring engine: serves the data of one session.
 */
package com.lanronia.sqlfocus.core.sessionmanager;

import com.lanronia.sqlfocus.core.datamodeling.DataRequest;

public interface ISessionManager {

	/**
	 * Milliseconds between two refreshes of the session's data
	 */
	long getRefreshInterval();

	/**
	 * Answers the request's receiver with the data it asks for
	 */
	void dispatchDataRequest(DataRequest request);
}
