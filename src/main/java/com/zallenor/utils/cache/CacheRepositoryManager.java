/*
 * Keeps a static registry of named cache repositories. configRepository reads each
 * cache/repository element of an XML configuration (name, class, and a nested properties block)
 * and passes it to registerRepository, which creates and initializes the instance. getRepository
 * and cleanupAllCache work only on what has been registered, so configuration must run first.
 */
package com.zallenor.utils.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.apache.log4j.Logger;

public class CacheRepositoryManager {

	private static final Logger log = Logger.getLogger(CacheRepositoryManager.class);

	/**
	 * Shared by every caller of these static methods; entries are never removed.
	 */
	private static Map<String, CacheRepository> repos = new HashMap<String, CacheRepository>();;

	public static CacheRepository getRepository(String name) {
		CacheRepository repo = repos.get(name);
		if (repo == null) {
			// An unknown name throws instead of returning null, so callers never receive a missing
			// repository.
			throw new RuntimeException("repository not found for name:" + name);
		}
		return repo;
	}

	public static void cleanupAllCache() {
		for (CacheRepository repo : repos.values()) {
			repo.cleanup();
		}
	}

	public static void configRepository(XMLConfiguration conf) {

		// The XPath engine is set on a copy, so the caller's configuration keeps its own
		// expression engine.
		XMLConfiguration confcopy = new XMLConfiguration(conf);
		confcopy.setExpressionEngine(new XPathExpressionEngine());
		List list = confcopy.configurationsAt("cache/repository");

		Iterator i = list.iterator();
		while (i.hasNext()) {
			Configuration subconf = (Configuration) i.next();
			// subset("properties") turns the children of the properties element into plain
			// key/value Properties for initialize.
			Properties props = ConfigurationConverter.getProperties(subconf.subset("properties"));
			registerRepository(subconf.getString("name"), subconf.getString("class"), props);
		}
	}

	public static void registerRepository(String name, String reposClass, Properties props) {

		CacheRepository repo = repos.get(name);
		if (repo == null) {
			try {
				// The class needs a public no-argument constructor; initialize runs before put, so
				// a failing initialize leaves nothing registered under the name.
				repo = (CacheRepository) Class.forName(reposClass).newInstance();
				repo.initialize(props);
			}
			catch (Exception e) {
				throw new RuntimeException("cannot create cache repository for class:" + reposClass, e);
			}
			repos.put(name, repo);
			log.info("registered cache repository name:" + name + " class:" + reposClass + " props:" + props);
		} else {
			// Registering a name again with the same class is a no-op and the new properties are
			// ignored; a different class throws. The given name is compared with the canonical
			// class name.
			String classname = repo.getClass().getCanonicalName();
			if (!classname.equals(reposClass))
				throw new RuntimeException(name + " repository with class:" + classname + " already registered.");
		}

	}
}
