/*
 * Stand-in for the host product's monitoring engine: who a data request's answer goes to.
 */
package com.lanronia.sqlfocus.core.datamodeling;

public interface IDataModelReceiver {

	void receive(IDataModel dataModel);
}
