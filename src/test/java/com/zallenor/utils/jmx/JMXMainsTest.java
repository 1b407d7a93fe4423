/*
 * Starts an RMI registry on a free port and a JMX connector server over the platform MBean server.
 * It then runs the main methods of JMXQuerier and JMXThreadDumper with System.out captured as a
 * string. The querier test reads attributes of a registered connection-count bean. The dumper test
 * holds a lock in another thread and checks that stacks and held locks appear in the dump.
 */
package com.zallenor.utils.jmx;

import static org.junit.Assert.*;

import com.brireria.utils.jmx.ConcurrentConnectionBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.CountDownLatch;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JMXMainsTest {
	private static String host;
	private static Registry registry;
	private static JMXConnectorServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		// Binding port 0 picks a free port, which is released so the registry can take it.
		s.close();
		registry = LocateRegistry.createRegistry(port);
		host = "127.0.0.1:" + port;
		server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + "/jmxrmi"), null, ManagementFactory.getPlatformMBeanServer());
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// Forced unexport stops the registry from accepting calls once the class is done.
		UnicastRemoteObject.unexportObject(registry, true);
	}

	private static String run(boolean dump, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Auto-flush makes sure all output is in the buffer before it is read, and finally
		// restores System.out even if main throws.
		System.setOut(new PrintStream(b, true));
		try {
			if (dump) {
				JMXThreadDumper.main(args);
			} else {
				JMXQuerier.main(args);
			}
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	@Test
	public void querierReadsRegisteredConnectionCount() throws Exception {
		ConcurrentConnectionBean bean = new ConcurrentConnectionBean("t5");
		bean.registerToMBeanServer();
		bean.increaseCount();
		bean.increaseCount();
		bean.increaseCount();
		// Three increases and one decrease leave a count of 2.
		bean.decreaseCount();
		String name = bean.getObjectName().toString();
		assertEquals("com.brireria.jmx:type=ConcurrentConnectionBean,name=t5", name);
		// The short "host:port" form is accepted in place of a full service URL.
		assertEquals("2", run(false, host, name, "CurrentConnection").trim());
		// full URL, credentials before the object and attribute names
		assertEquals("t5", run(false, "service:jmx:rmi:///jndi/rmi://" + host + "/jmxrmi", "u", "p", name, "Name").trim());
		// Without an attribute name the querier prints its usage line.
		assertTrue(run(false, host, name).startsWith("require args"));
	}

	@Test
	public void threadDumperPrintsStacksAndLocks() throws Exception {
		final Object lock = new Object();
		final CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
		// The holder takes the lock and then waits on done; held.await below makes sure the lock
		// is owned before the dump starts.
		new Thread(() -> {
			synchronized (lock) {
				held.countDown();
				try {
					done.await();
				} catch (InterruptedException e) {
					// ends the thread
				}
			}
		}, "t5-holder").start();
		held.await();
		String out;
		try {
			out = run(true, host);
		} finally {
			// Released in finally so the holder thread ends even if the dump fails.
			done.countDown();
		}
		assertTrue(out, out.startsWith("START\nName:"));
		assertTrue(out, out.trim().endsWith("DONE"));
		// The dump includes this test's own frame, with its file name.
		assertTrue(out, out.contains("\t at " + getClass().getName() + ".threadDumperPrintsStacksAndLocks(JMXMainsTest.java:"));
		assertTrue(out, out.contains("Name:t5-holder\nState:WAITING on java.util.concurrent.CountDownLatch$Sync@"));
		// The lock is printed as the class name followed by its identity hash in hex, the same
		// form as Object.toString.
		assertTrue(out, out.contains("\n\t\t - locked java.lang.Object@" + Integer.toHexString(System.identityHashCode(lock)) + "\n"));
		// A user name without a password gets the usage line; "\r" is removed so the comparison
		// holds on any line ending.
		assertEquals("START\nrequire args: JMXURL [username] [password]\n", run(true, host, "u").replace("\r", ""));
	}
}
