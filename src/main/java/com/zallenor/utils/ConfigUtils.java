/*
 * Small Commons Configuration factories: a view of the JVM system properties, and an XML
 * configuration loaded from a path that throws ConfigurationException when loading fails.
 */
package com.zallenor.utils;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public final class ConfigUtils {
	private ConfigUtils() {
	}

	public static Configuration getSystemProperties() {
		return new SystemConfiguration();
	}

	public static XMLConfiguration loadXML(String path) throws ConfigurationException {
		return new XMLConfiguration(path);
	}
}
