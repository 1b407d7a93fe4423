package com.brireria.dbsourceplugin;

import java.util.Properties;

/**
 * Supplies the connection settings of pools by alias, in place of the ones in
 * the proxool configuration.
 */
public interface DBSoucreFactory {

	/**
	 * Loads the settings that the lookups below answer from. It may fail with any exception.
	 */
	void initDBSource() throws Exception;

	/**
	 * Tells whether this factory holds settings for the alias.
	 */
	boolean isExisted(String alias);

	String getDriverClass(String alias);

	String getDriverURL(String alias);

	/** The pool's driver properties; "user" and "password" are read. */
	Properties getProperties(String alias);

}
