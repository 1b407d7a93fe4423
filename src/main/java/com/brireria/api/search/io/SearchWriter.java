/*
 * Writes Search objects to a target; flush and close act on that target.
 */
package com.brireria.api.search.io;

import com.brireria.api.search.Search;

import java.io.IOException;

public interface SearchWriter {
	
	public void write(Search search) throws IOException;
	
	public void flush() throws IOException;
	
	public void close() throws IOException;
	
}
