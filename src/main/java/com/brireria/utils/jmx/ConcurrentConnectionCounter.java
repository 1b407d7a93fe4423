package com.brireria.utils.jmx;

/**
 * MBean interface of {@link ConcurrentConnectionBean}.
 */
public interface ConcurrentConnectionCounter {
	public String getName();

	/**
	 * JMX exposes these getters as the read-only attributes Name and CurrentConnection.
	 */
	public int getCurrentConnection();
}
