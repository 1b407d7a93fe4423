package com.zallenor.utils.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

public class JMSQueueReceiver implements JMSComponent {

    private final JMSQueueSession session;
    private final QueueReceiver receiver;

    public JMSQueueReceiver(JMSQueueSession session, String queuename) throws JMSException {
        this(session, queuename, null);
    }

    public JMSQueueReceiver(JMSQueueSession session, String queuename, String messageSelector) throws JMSException {
        this.session = session;
        QueueSession qs = session.getQueueSession();
        this.receiver = qs.createReceiver(qs.createQueue(queuename), messageSelector);
    }

    /**
     * Waits up to timeout milliseconds for a message, null when none came; the
     * receipt is committed when the session is transacted.
     */
    public Message receive(long timeout) throws JMSException {
        Message msg = receiver.receive(timeout);
        QueueSession qs = session.getQueueSession();
        if (msg != null && qs.getTransacted()) {
            qs.commit();
        }
        return msg;
    }

    /**
     * Closes the receiver only; the session stays open.
     */
    @Override
    public void close() {
        JMSUtils.closeQuietly(receiver);
    }

}
