/*
 * Stand-in for the host product's monitoring engine: a request for data of a session, answered
 * to its receiver; a synchronous request is answered before dispatch returns.
 */
package com.lanronia.sqlfocus.core.datamodeling;

import com.lanronia.sqlfocus.core.statistic.Isolation;

import java.util.ArrayList;
import java.util.List;

public class DataRequest {

	private final IDataModelReceiver receiver;
	private final boolean synchronous;
	private final DataRequestEnum type;
	private final List<Isolation> isolations = new ArrayList<Isolation>();

	public DataRequest(IDataModelReceiver receiver, boolean synchronous, DataRequestEnum type) {
		this.receiver = receiver;
		this.synchronous = synchronous;
		this.type = type;
	}

	public void addIsolation(Isolation isolation) {
		isolations.add(isolation);
	}

	public IDataModelReceiver getReceiver() {
		return receiver;
	}

	public boolean isSynchronous() {
		return synchronous;
	}

	public DataRequestEnum getType() {
		return type;
	}

	public List<Isolation> getIsolations() {
		return isolations;
	}
}
