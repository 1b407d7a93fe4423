/*
 * Attaches a WriterAppender to the root logger before each test and clears ThreadLocalLogger state
 * both before and after each test. The tests check that error output carries a uuid prefix and the
 * stack trace, and that init binds a logger and key to the current thread only until relesae. A
 * last test checks AccessLog's line when only the host IP is set.
 */
package com.zallenor.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThreadLocalLoggerTest {
	private final StringWriter out = new StringWriter();
	/**
	 * Each line reads: logger name, level, message.
	 */
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%c %p %m%n"), out);

	@Before
	public void setUp() {
		ThreadLocalLogger.clean();
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void tearDown() {
		Logger.getRootLogger().removeAppender(appender);
		ThreadLocalLogger.clean();
	}

	@Test
	public void errorLogsUuidAndMessageOnCallerLogger() {
		// Without init, the logger is named after the calling class and a uuid is generated.
		ThreadLocalLogger.getInstance().error("x", new IllegalStateException("boom"));
		String uuid = ThreadLocalLogger.getInstance().getUuid();
		// 36 characters of hex digits and dashes, the usual text form of a UUID.
		assertTrue(uuid, uuid.matches("[0-9a-f-]{36}"));
		assertTrue(out.toString(), out.toString().startsWith(getClass().getName() + " ERROR [" + uuid + "]x\n"
				+ "java.lang.IllegalStateException: boom\n"));
	}

	@Test
	public void uuidLastsUntilReleasedAndIsPerThread() throws Exception {
		// debug joins its arguments, so "a" and "b" are logged as "ab".
		ThreadLocalLogger.getInstance().init(Logger.getLogger("req"), "k1").debug("a", "b");
		ThreadLocalLogger.getInstance().warn("c");
		final String[] other = new String[1];
		Thread t = new Thread() {
			@Override
			public void run() {
				other[0] = ThreadLocalLogger.getInstance().getUuid();
			}
		};
		t.start();
		t.join(5000);
		assertEquals("req DEBUG [k1]ab\nreq WARN [k1]c\n", out.toString());
		// A new thread gets its own uuid, not k1.
		assertNotEquals("k1", other[0]);
		ThreadLocalLogger.getInstance().relesae();
		assertNotEquals("k1", ThreadLocalLogger.getInstance().getUuid());
		// After relesae the logger falls back to one named after the calling class.
		assertEquals(getClass().getName(), ThreadLocalLogger.getInstance().getLogger().getName());
	}

	@Test
	public void accessLogLineWithoutPort() {
		AccessLog log = new AccessLog();
		log.setHostIP("h");
		// With only the host IP set, the line holds 19 '|'-separated fields, with "h" as the
		// seventh and the rest empty.
		assertEquals("||||||h||||||||||||", log.toString());
	}
}
