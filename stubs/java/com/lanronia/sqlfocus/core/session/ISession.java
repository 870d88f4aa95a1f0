/*
 * Stand-in for the host product's monitoring engine: a monitoring session on one datasource.
 */
package com.lanronia.sqlfocus.core.session;

public interface ISession {

	String getId();

	boolean isRunning();

	SessionMetadata getMetadata();
}
