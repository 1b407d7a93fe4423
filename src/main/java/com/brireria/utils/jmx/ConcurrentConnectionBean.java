/*
 * Counts concurrently open connections under a name and exposes the count over JMX as a standard
 * MBean of the ConcurrentConnectionCounter interface. Callers pair increaseCount and decreaseCount
 * around each connection. They call registerToMBeanServer to publish the bean under the object
 * name built in the constructor.
 */
package com.brireria.utils.jmx;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class ConcurrentConnectionBean extends StandardMBean implements ConcurrentConnectionCounter {
	private String name;
	private ObjectName objName;
	/**
	 * Atomic, so concurrent increments and decrements are not lost. Nothing stops the count from
	 * going below zero if decreases outnumber increases.
	 */
	private AtomicInteger count = new AtomicInteger();

	public ConcurrentConnectionBean(String name) throws NotCompliantMBeanException, MalformedObjectNameException {
		super(ConcurrentConnectionCounter.class);
		this.name = name;
		// The name goes into the ObjectName unquoted, so a name containing characters such as a
		// comma, '=' or ':' makes this throw MalformedObjectNameException.
		objName = new ObjectName("com.brireria.jmx:type=ConcurrentConnectionBean,name=" + name);
	}

	public String getName() {
		return name;
	}

	public ObjectName getObjectName() {
		return objName;
	}

	public int getCurrentConnection() {
		return count.get();
	}

	public void increaseCount() {
		count.incrementAndGet();
	}

	public void decreaseCount() {
		count.decrementAndGet();
	}

	public void registerToMBeanServer() throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		ACJMXUtils.registerMBean(this, getObjectName());
	}

}
