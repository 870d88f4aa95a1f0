/*
 * Stand-in for the host product's monitoring engine: the answer to a data request.
 */
package com.lanronia.sqlfocus.core.datamodeling;

import java.util.Collection;

public interface IDataModel {

	Collection<IDataResult> getResults();
}
