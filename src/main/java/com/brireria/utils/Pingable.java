/*
 * A single ping() callback that takes no arguments and returns nothing.
 */
package com.brireria.utils;

public interface Pingable {
	public void ping();
}
