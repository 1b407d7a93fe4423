/*
 * Mutable bean with a pool's driver class, driver URL, user name and password; each field is null
 * until its setter runs.
 */
package com.brireria.utils.proxool;

/**
 * Connection settings of one pool, as read from its configuration.
 */
public class JdbcConfig {

	/**
	 * No checks are made; every setter stores its value as given, null included.
	 */
	private String driverClass;
	private String driverUrl;
	private String username;
	private String password;

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
