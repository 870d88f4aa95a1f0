/*
 * Stand-in for the host product's monitoring engine: told of each state change of a session.
 */
package com.lanronia.sqlfocus.core.session;

public interface SessionStateListener {

	void sessionStateChanged(SessionStateEvent event);
}
