/*
 * Stand-in for the host product's monitoring engine: the configuration of a server type.
 */
package com.lanronia.sqlfocus.core.configuration;

public interface IConfiguration {
}
