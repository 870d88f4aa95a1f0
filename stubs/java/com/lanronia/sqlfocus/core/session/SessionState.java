/*
 * Stand-in for the host product's monitoring engine: the life of a monitoring session.
 */
package com.lanronia.sqlfocus.core.session;

public enum SessionState {
	READY, RUNNING, COMPLETED, FAILED
}
