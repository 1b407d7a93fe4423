/*
 * Reads one Search from its source; close releases that source.
 */
package com.brireria.api.search.io;

import com.brireria.api.search.Search;

import java.io.IOException;

public interface SearchReader {
	
	public Search read() throws IOException;
	
	public void close() throws IOException;
	
}
