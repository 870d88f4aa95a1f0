/*
 * Stand-in for the host product's monitoring engine: one state change of a session.
 */
package com.lanronia.sqlfocus.core.session;

public class SessionStateEvent {

	private final ISession source;
	private final SessionState previousState;
	private final SessionState currentState;

	public SessionStateEvent(ISession source, SessionState previousState, SessionState currentState) {
		this.source = source;
		this.previousState = previousState;
		this.currentState = currentState;
	}

	public ISession getSource() {
		return source;
	}

	public SessionState getPreviousState() {
		return previousState;
	}

	public SessionState getCurrentState() {
		return currentState;
	}
}
