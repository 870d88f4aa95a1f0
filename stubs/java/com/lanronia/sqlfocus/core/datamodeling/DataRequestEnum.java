/*
 * Stand-in for the host product's monitoring engine: what a data request asks for.
 */
package com.lanronia.sqlfocus.core.datamodeling;

public enum DataRequestEnum {
	SESSIONS_COUNT, ENGINE_COUNT
}
