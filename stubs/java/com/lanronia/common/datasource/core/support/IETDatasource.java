/*
 * Stand-in for the host product's datasource model: a configured database connection.
 */
package com.lanronia.common.datasource.core.support;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;

public interface IETDatasource {

	String getUniqueIdentifier();

	String getDisplayText();

	EnumServerType getServerType();

	ServerVersion getServerVersionNumber();
}
