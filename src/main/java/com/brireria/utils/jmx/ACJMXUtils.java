/*
 * Registers an object as an MBean under the given name on the JVM-wide platform MBean server, and
 * passes registration failures up to the caller.
 */
package com.brireria.utils.jmx;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class ACJMXUtils {

	/**
	 * Registers the MBean on the platform MBean server.
	 */
	public static void registerMBean(Object mbean, ObjectName name) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		// Registering a second object under the same name throws InstanceAlreadyExistsException.
		ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, name);
	}
}
