/*
 * Checked exception that carries a message and a cause when metadata reading fails.
 */
package com.brireria.utils.metadata;

public class MetadataReadingException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetadataReadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
