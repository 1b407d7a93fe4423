/*
 * Iterable list of host strings, with size and emptiness checks.
 */
package com.zallenor.http.api.client;

import java.util.List;

public interface HostList extends Iterable<String> {

	List<String> getHostList();

	int size();

	boolean isEmpty();
}
