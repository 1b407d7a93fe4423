/*
 * Sends text messages to one named queue over a JMSQueueSession. The queue reference and sender
 * are created once in the constructor. send commits after each message when the session is
 * transacted; close releases only the sender, and closeSessionAndConnection also closes the
 * session.
 */
package com.zallenor.utils.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class JMSQueueSender implements JMSComponent {

    private final JMSQueueSession session;
    private final Queue queue;
    private final QueueSender sender;

    public JMSQueueSender(JMSQueueSession session, String queuename) throws JMSException {
        this.session = session;
        // The queue is kept so that getQueue returns the same destination the sender uses.
        this.queue = session.getQueueSession().createQueue(queuename);
        this.sender = session.getQueueSession().createSender(queue);
    }

    public Queue getQueue() {
        return queue;
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    /**
     * Sends the text as a TextMessage, committed when the session is
     * transacted.
     */
    public void send(String text) throws JMSException {
        QueueSession qs = session.getQueueSession();
        TextMessage msg = qs.createTextMessage(text);
        sender.send(msg);
        // In a transacted session, the message is not delivered until a commit, so each send is
        // committed at once.
        if (qs.getTransacted()) {
            qs.commit();
        }
    }

    /**
     * Closes the sender only; the session stays open.
     */
    @Override
    public void close() {
        JMSUtils.closeQuietly(sender);
    }

    public void closeSessionAndConnection() {
        // The sender is closed before the session that created it.
        close();
        session.close();
    }

}
