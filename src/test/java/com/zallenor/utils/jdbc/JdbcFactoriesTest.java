/*
 * Creates table t with a single row holding 42 in an in-memory H2 database, then reads it back
 * through connections from ProxoolConnectionFactory and from data sources built by
 * EncryptDBCPBasicDataSourceFactory. Reverse is the DecryptTool that the DBCP tests name, so an
 * "encrypted" value here is just reversed text.
 */
package com.zallenor.utils.jdbc;

import static org.junit.Assert.*;

import com.brireria.utils.proxool.DecryptTool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcFactoriesTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the life of the JVM, so every
	 * connection sees the same table.
	 */
	static final String URL = "jdbc:h2:mem:t5jdbc;DB_CLOSE_DELAY=-1";

	/** Reverses the text. */
	public static class Reverse implements DecryptTool {
		public String decrypt(String encrypted) {
			return new StringBuilder(encrypted).reverse().toString();
		}
	}

	@BeforeClass
	public static void createDb() throws Exception {
		// The user and password given here become the database's credentials, which later
		// connections have to present.
		DriverManager.getConnection(URL, "t5user", "t5pass").createStatement().execute("create table t(v int); insert into t values(42)");
	}

	/**
	 * The connection is closed in finally whatever the query does, so a pooled connection goes
	 * back to its pool.
	 */
	private static int read(Connection c) throws Exception {
		try {
			ResultSet rs = c.createStatement().executeQuery("select v from t");
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	@Test
	public void proxoolFactoryPoolsFromProperties() throws Exception {
		Properties p = new Properties();
		p.setProperty("jdbc.proxool.alias", "t5p");
		p.setProperty("jdbc.proxool.driver-url", URL);
		p.setProperty("jdbc.proxool.driver-class", "org.h2.Driver");
		p.setProperty("jdbc.user", "t5user");
		p.setProperty("jdbc.password", "t5pass");
		ConnectionFactory cf = new ProxoolConnectionFactory();
		cf.initialize(p);
		assertEquals(42, read(cf.getConnection()));
		// The pool is also reachable through DriverManager under "proxool." followed by its alias.
		assertEquals(42, read(DriverManager.getConnection("proxool.t5p")));

		// A new alias keeps this attempt apart from the working "t5p" pool.
		p.setProperty("jdbc.proxool.alias", "t5bad");
		p.setProperty("jdbc.proxool.driver-class", "no.such.Driver");
		try {
			new ProxoolConnectionFactory().initialize(p);
			fail("unknown driver class");
		} catch (SQLException e) {
			// The SQLException carries the underlying failure as its cause.
			assertNotNull(e.getCause());
		}
	}

	/**
	 * pairs are read as name and value in turn, so the count has to be even.
	 */
	private static DataSource dbcp(String... pairs) throws Exception {
		Reference ref = new Reference("javax.sql.DataSource");
		ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
		ref.add(new StringRefAddr("url", URL));
		for (int i = 0; i < pairs.length; i += 2) {
			ref.add(new StringRefAddr(pairs[i], pairs[i + 1]));
		}
		// The factory builds the data source from a JNDI Reference; the name, context and
		// environment are all null.
		return (DataSource) new EncryptDBCPBasicDataSourceFactory().getObjectInstance(ref, null, null, null);
	}

	@Test
	public void dbcpFactoryDecryptsPasswordAndUser() throws Exception {
		String dec = Reverse.class.getName();
		// user name after the password, both encrypted
		BasicDataSource ds = (BasicDataSource) dbcp("password", "ssap5t", "username", "resu5t", "decrypt-class", dec, "decrypt-user", "true");
		assertEquals(42, read(ds.getConnection()));
		ds.close();
		// user name first and in plain text
		ds = (BasicDataSource) dbcp("username", "t5user", "password", "ssap5t", "decrypt-class", dec);
		assertEquals("t5user", ds.getUsername());
		assertEquals(42, read(ds.getConnection()));
		ds.close();
		// no decrypt-class: taken as given
		assertEquals("ssap5t", ((BasicDataSource) dbcp("username", "t5user", "password", "ssap5t")).getPassword());
	}
}
