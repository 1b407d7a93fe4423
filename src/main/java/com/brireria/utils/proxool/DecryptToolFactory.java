/*
 * Caches one DecryptTool per class name, creating it on the first request through the context
 * class loader and reusing it afterwards.
 */
package com.brireria.utils.proxool;

import com.zallenor.utils.ClassLoaderUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one DecryptTool instance per class name.
 */
public final class DecryptToolFactory {

	private static final ConcurrentMap<String, DecryptTool> tools = new ConcurrentHashMap<String, DecryptTool>();

	private DecryptToolFactory() {
	}

	public static DecryptTool getDecrypTool(String className) throws Exception {
		DecryptTool tool = tools.get(className);
		if (tool == null) {
			// The class needs an accessible no-arg constructor. A class that does not implement
			// DecryptTool fails here with ClassCastException.
			tool = (DecryptTool) ClassLoaderUtils.loadClass(className).newInstance();
			// When two threads race, putIfAbsent keeps the instance stored first and the other one
			// is dropped.
			DecryptTool prev = tools.putIfAbsent(className, tool);
			if (prev != null) {
				tool = prev;
			}
		}
		return tool;
	}

}
