/*
 * Loads and initializes a class by name through the current thread's context class loader.
 */
package com.zallenor.utils;

public final class ClassLoaderUtils {
	private ClassLoaderUtils() {
	}

	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
	}
}
