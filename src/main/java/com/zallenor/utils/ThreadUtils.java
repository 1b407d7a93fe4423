package com.zallenor.utils;

public final class ThreadUtils {
	private ThreadUtils() {
	}

	// the stack element of the method that calls this one
	public static StackTraceElement getCurrentStackElement() {
		return new Throwable().getStackTrace()[1];
	}

	public static String getCurrentClassName() {
		return new Throwable().getStackTrace()[1].getClassName();
	}

	public static String getCurrentMethodName() {
		return new Throwable().getStackTrace()[1].getMethodName();
	}

	// the class of the caller of the method that calls this one
	public static String getCallerClassName() {
		return new Throwable().getStackTrace()[2].getClassName();
	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
