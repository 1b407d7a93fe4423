/*
 * Feeds proxool-style XML pool definitions through a SAX parser into
 * XMLUserPasswdEncryptConfigurator. The configurator registers pools or collects JdbcConfig
 * entries, decrypting credentials with a DecryptTool named in each pool. Reverse serves as that
 * tool, so encrypted values are written reversed. The tests check that a registered pool connects
 * to an in-memory H2 database, that configs carry the decrypted values, that incomplete pools are
 * rejected, and that a DBSoucreFactory plugin named through a system property overrides the XML
 * settings.
 */
package com.brireria.utils.proxool;

import static org.junit.Assert.*;

import com.brireria.dbsourceplugin.DBSoucreFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUserPasswdEncryptConfiguratorTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database, and the user created on first connect, alive
	 * after that connection closes.
	 */
	static final String URL = "jdbc:h2:mem:t5xml;DB_CLOSE_DELAY=-1";

	/** Reverses the text. */
	public static class Reverse implements DecryptTool {
		/**
		 * "ssap5t" turns into "t5pass" and "drow" into "word".
		 */
		public String decrypt(String encrypted) {
			return new StringBuilder(encrypted).reverse().toString();
		}
	}

	/** Knows the pool "p" only. */
	public static class Source implements DBSoucreFactory {
		public void initDBSource() {
		}

		public boolean isExisted(String alias) {
			return "p".equals(alias);
		}

		public String getDriverClass(String alias) {
			return "org.h2.Driver";
		}

		public String getDriverURL(String alias) {
			return "jdbc:h2:mem:plugin";
		}

		public Properties getProperties(String alias) {
			Properties p = new Properties();
			p.setProperty("user", "pu");
			// The plugin test expects this to come out as "word" after Reverse.
			p.setProperty("password", "drow");
			return p;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The url argument is a whole driver-url element, or "" to leave it out; more is appended
	 * inside the pool element.
	 */
	private static String pool(String alias, String url, String user, String password, String more) {
		return "<proxool><alias>" + alias + "</alias>" + url + "<driver-class>org.h2.Driver</driver-class><driver-properties><property name=\"user\" value=\"" + user
				+ "\"/><property name=\"password\" value=\"" + password + "\"/></driver-properties>" + more + "</proxool>";
	}

	private static final String DEC = "<decrypt-class>" + Reverse.class.getName() + "</decrypt-class>";

	private static void parse(XMLUserPasswdEncryptConfigurator handler, String pools) throws Exception {
		// Wrapping in a root element lets several pools parse as one document.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<root>" + pools + "</root>")), handler);
	}

	@Test
	public void registersPoolWithDecryptedUserAndPassword() throws Exception {
		// H2 creates the database on first connect, with t5user/t5pass as its user, before the
		// pool is registered.
		DriverManager.getConnection(URL, "t5user", "t5pass").close();
		// With decrypt-user set, both "resu5t" and "ssap5t" are reversed to t5user/t5pass.
		parse(new XMLUserPasswdEncryptConfigurator(), pool("t5x", "<driver-url>" + URL + "</driver-url>", "resu5t", "ssap5t", DEC + "<decrypt-user>true</decrypt-user>"));
		Connection c = DriverManager.getConnection("proxool.t5x");
		// H2 reports user names in upper case.
		assertEquals("T5USER", c.getMetaData().getUserName());
		c.close();
	}

	@Test
	public void collectsConfigsAndRejectsIncompletePools() throws Exception {
		XMLUserPasswdEncryptConfigurator h = new XMLUserPasswdEncryptConfigurator(false);
		String url = "<driver-url>jdbc:h2:mem:x</driver-url>";
		parse(h, pool("a", url, "ua", "ap", DEC) + pool("b", url, "ub", "bp", ""));
		JdbcConfig a = h.getConfigs().get("a"), b = h.getConfigs().get("b");
		assertEquals("org.h2.Driver", a.getDriverClass());
		assertEquals("jdbc:h2:mem:x", a.getDriverUrl());
		assertEquals("ua", a.getUsername());
		// "ap" reversed; the user "ua" is not reversed because decrypt-user is not set.
		assertEquals("pa", a.getPassword());
		// the second pool has no decrypt-class of its own
		assertEquals("bp", b.getPassword());

		// The first pool has no driver-url; the second keeps the password property but drops its
		// value attribute.
		String[] bad = { pool("c", "", "u", "p", ""), pool("c", url, "u", "p", "").replace(" value=\"p\"", "") };
		for (String xml : bad) {
			try {
				// A new handler for each case, so an earlier pool cannot fill in missing settings.
				parse(new XMLUserPasswdEncryptConfigurator(false), xml);
				fail(xml);
			} catch (SAXException e) {
				// expected
			}
		}
	}

	@Test
	public void pluginSuppliesPoolSettings() throws Exception {
		File conf = tmp.newFile("plugin.xml");
		Files.write(conf.toPath(), ("<config><sourceclass>" + Source.class.getName() + "</sourceclass></config>").getBytes("UTF-8"));
		// The property names the plugin config file listing Source; it is cleared in finally so
		// other tests parse without the plugin.
		System.setProperty("com.brireria.dbsourceplugin.config", conf.getPath());
		try {
			XMLUserPasswdEncryptConfigurator h = new XMLUserPasswdEncryptConfigurator(false);
			parse(h, pool("p", "<driver-url>jdbc:h2:mem:x</driver-url>", "u", "p", DEC));
			JdbcConfig p = h.getConfigs().get("p");
			// The plugin's URL and user replace the XML ones, and its password "drow" still passes
			// through the pool's Reverse decrypt-class.
			assertEquals("jdbc:h2:mem:plugin", p.getDriverUrl());
			assertEquals("pu", p.getUsername());
			assertEquals("word", p.getPassword());
			try {
				// Source.isExisted accepts only "p", so alias "q" must be rejected.
				parse(new XMLUserPasswdEncryptConfigurator(false), pool("q", "<driver-url>jdbc:h2:mem:x</driver-url>", "u", "p", ""));
				fail("alias unknown to the plugin");
			} catch (SAXException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("can't find correspond proxool alias"));
			}
		} finally {
			System.clearProperty("com.brireria.dbsourceplugin.config");
		}
	}
}
