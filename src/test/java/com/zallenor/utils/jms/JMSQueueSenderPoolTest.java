/*
 * Runs JMSQueueSenderPool against an embedded, non-persistent in-VM ActiveMQ broker. The test
 * borrows, sends and returns a sender and then receives the message. It checks that the returned
 * sender is reused, that a second borrow fails while one is out, and that a sender closed before
 * return is replaced by a connected one. It also checks the priority a sent message carries.
 */
package com.zallenor.utils.jms;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;

import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class JMSQueueSenderPoolTest {
	/**
	 * The vm URL starts the embedded broker on the first connection.
	 */
	private final JMSComponentFactory f = new JMSComponentFactory(new ActiveMQConnectionFactory("vm://t5jms?broker.persistent=false&broker.useJmx=false"));

	private TextMessage receive(String queue, String selector, long wait) throws Exception {
		JMSQueueSession qs = f.newQueueSession();
		try {
			// receive waits up to wait ms and returns null if nothing arrives.
			return (TextMessage) qs.createReceiver(queue, selector).receive(wait);
		} finally {
			qs.close();
		}
	}

	@Test
	public void pooledSenderDeliversAndIsRenewedWhenClosed() throws Exception {
		// The test relies on at most one sender per queue and on a borrow giving up after a wait.
		JMSQueueSenderPool pool = new JMSQueueSenderPool(f, 100, 1);
		JMSQueueSender s = pool.borrowSender("t5q");
		s.send("one");
		pool.returnSender(s);
		assertEquals("one", receive("t5q", null, 2000).getText());
		// receipt was committed: closing the session does not give it back
		assertNull(receive("t5q", null, 200));

		JMSQueueSender again = pool.borrowSender("t5q");
		assertSame(s, again);
		try {
			pool.borrowSender("t5q");
			fail("only one sender per queue");
		} catch (NoSuchElementException e) {
			// pool exhausted after the wait
		}
		again.closeSessionAndConnection();
		assertFalse(again.isConnected());
		// The sender goes back disconnected, and the next borrow returns a different, connected
		// sender.
		pool.returnSender(again);
		JMSQueueSender fresh = pool.borrowSender("t5q");
		assertNotSame(again, fresh);
		assertTrue(fresh.isConnected());
		fresh.send("two");
		pool.returnSender(fresh);
		assertNull(receive("t5q", "JMSPriority > 9", 200));
		// "two" matches a priority below 9 and not one above 9.
		assertEquals("two", receive("t5q", "JMSPriority < 9", 2000).getText());
		pool.close();
	}
}
