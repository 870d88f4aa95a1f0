/*
 * Stand-in for the host product's connection layer: the kinds of database server it monitors.
 */
package com.lanronia.dbconnection;

public enum EnumServerType {
	ORACLE, SYBASE, SQLSERVER, DB2, JDBC
}
