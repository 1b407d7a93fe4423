package com.zallenor.utils.log;

import com.zallenor.utils.ThreadUtils;

import org.apache.log4j.Logger;

public final class Log4JUtils {
	private Log4JUtils() {
	}

	// a logger named after the class that calls this method
	public static Logger getClassnameLogger() {
		return Logger.getLogger(ThreadUtils.getCallerClassName());
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
