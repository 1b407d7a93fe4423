/*
 * Starts one Jetty host with two servlets and tests multi-host clients built from host lists:
 * "/plain" is the shared echo servlet, and "/slow" sleeps 300 ms before returning an empty reply.
 * send wraps a text in a HttpClienletTest.Call, runs it through the clienlet the manager returns
 * for the list, and reads the answer back. active polls a list until it yields n hosts. The
 * ordered test checks fail-over past a refused port and past a read timeout, and checks the error
 * raised when every host fails. The active random test shortens the background check interval so
 * that a dead host drops out and then comes back.
 */
package com.zallenor.http.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zallenor.http.JettyHost;
import com.zallenor.utils.ThreadUtils;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MultiHostHttpClienletTest {
	private static JettyHost host;
	private static String live;

	@BeforeClass
	public static void start() throws Exception {
		host = new JettyHost();
		host.context.addServlet(new ServletHolder(new HttpClienletTest.Echo(null, false)), "/plain");
		host.context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse rsp) {
				ThreadUtils.sleepQuietly(300);
			}
		}), "/slow");
		host.start();
		// The port is read only after start(), because Jetty's connector has no local port until
		// it is bound.
		live = "127.0.0.1:" + ((ServerConnector) host.server.getConnectors()[0]).getLocalPort() + "/plain";
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	private static String send(HostList hosts, String text) throws Exception {
		HttpClienletTest.Call call = new HttpClienletTest.Call(text);
		// The same Call is passed as both arguments to process, and its answer field holds the
		// reply afterwards.
		MultiHostHttpClienletManager.getMultiHostHttpClienlet(hosts).process(call, call);
		return call.answer;
	}

	/** The hosts the list hands out, once there are n of them (or after about five seconds). */
	private static List<String> active(HostList hosts, int n) {
		List<String> list = new ArrayList<String>();
		// The list is rebuilt from a fresh iteration on each round, so if the count never reaches
		// n the last snapshot is returned, and the assertion then shows the hosts that were
		// actually handed out.
		for (int i = 0; i < 250 && list.size() != n; i++) {
			ThreadUtils.sleepQuietly(20);
			list.clear();
			for (String h : hosts) {
				list.add(h);
			}
		}
		return list;
	}

	@Test
	public void orderedHostsFailOverToALiveHost() throws Exception {
		String dead = "127.0.0.1:" + HttpClienletTest.deadPort() + "/plain";
		assertEquals("echo:hi", send(new OrderedHostList(new String[] { dead, live }), "hi"));
		OrderedHostList slow = new OrderedHostList(new String[] { host.url("/slow"), live });
		// 100 ms is shorter than the 300 ms sleep in "/slow", so the first host times out and the
		// call moves on to live; the assertion below depends on send getting this same clienlet
		// back from the manager.
		MultiHostHttpClienletManager.getMultiHostHttpClienlet(slow).setReadTimeout(100);
		assertEquals("echo:hi", send(slow, "hi"));
		try {
			send(new OrderedHostList(new String[] { dead }), "hi");
			fail("no host answered");
		} catch (ConnectException e) {
			// The message lists every host that was tried, each with the scheme added.
			assertEquals("error on all host:[http://" + dead + "]", e.getMessage());
		}
	}

	@Test
	public void activeRandomHostListDropsAndRegainsADeadHost() throws Exception {
		int port = HttpClienletTest.deadPort();
		String dead = "127.0.0.1:" + port + "/plain";
		ActiveRandomHostList hosts = ActiveRandomHostList.getHttpHostList(live, dead);
		ActiveRandomHostList single = ActiveRandomHostList.getHttpHostList(dead);
		ActiveRandomHostList.setEnqueueIntervalMillis(50);
		// The thread is restarted so that the 50 ms interval takes effect now rather than after
		// the old wait.
		ActiveRandomHostList.restartEnqueueThread();
		try {
			assertEquals(Arrays.asList("http://" + live), active(hosts, 1));
			assertEquals(2, hosts.size());
			assertEquals("echo:hi", send(hosts, "hi"));
			// Binding the dead port makes it accept connections, so the checker readmits the host;
			// the socket closes when the block ends.
			try (ServerSocket back = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
				assertEquals(2, active(hosts, 2).size());
			}
			// a single host is never checked, so it stays
			assertEquals(Arrays.asList("http://" + dead), active(single, 1));
		} finally {
			// Puts the interval back so later tests see the usual 5000 ms.
			ActiveRandomHostList.setEnqueueIntervalMillis(5000);
		}
	}
}
