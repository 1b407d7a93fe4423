package com.zallenor.utils.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;

/**
 * Opens queue sessions, senders and receivers on one connection factory.
 */
public class JMSComponentFactory {

    private final QueueConnectionFactory connfactory;

    public JMSComponentFactory(QueueConnectionFactory connfactory) {
        this.connfactory = connfactory;
    }

    /**
     * A new connection with a transacted session on it.
     */
    public JMSQueueSession newQueueSession() throws JMSException {
        return new JMSQueueSession(connfactory);
    }

    /**
     * A sender on a session of its own; closeSessionAndConnection() releases
     * both.
     */
    public JMSQueueSender newQueueSender(String queuename) throws JMSException {
        JMSQueueSession session = newQueueSession();
        try {
            return session.createSender(queuename);
        } catch (JMSException e) {
            session.close();
            throw e;
        }
    }

}
