package com.brireria.utils.proxool;

/**
 * Turns an encrypted user name or password of a pool configuration back into
 * plain text.
 */
public interface DecryptTool {

	/**
	 * Takes text and returns text, so encrypted values must be stored in a text encoding.
	 */
	String decrypt(String encrypted);

}
