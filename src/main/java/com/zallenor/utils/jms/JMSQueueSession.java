package com.zallenor.utils.jms;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

/**
 * It can be used to open multiple sender/receiver in a single jms session to
 * reduce JMS connections.
 */
public class JMSQueueSession implements JMSComponent {

    private static final Logger log = Logger.getLogger(JMSQueueSession.class);

    /**
     * close() acts only while this is true and clears it first, so a second call does nothing.
     * This holds whether the call comes from a caller or from the exception listener.
     */
    boolean isConnected = false;
    QueueConnection conn;
    QueueSession session;

    /**
     * Creates the queue connection, starts it and opens a queue session.
     * 
     * @param connfactory
     *            jms queue connection factory
     * @param transacted
     *            jms queue session transacted
     * @param acknowledgeMode
     *            jms queue session acknowledgeMode
     * @throws JMSException
     */
    JMSQueueSession(QueueConnectionFactory connfactory, boolean transacted, int acknowledgeMode) throws JMSException {
        conn = connfactory.createQueueConnection();
        // When the underlying connection reports an exception, the session
        // and connection are closed.
        conn.setExceptionListener(new ExceptionListener() {
            @Override
            public void onException(JMSException e) {
                e.printStackTrace();
                log.error(e.getMessage(), e);
                close();
            }
        });
        // If start or session creation throws, the connection is closed before rethrowing. No
        // connection is left open and isConnected stays false.
        try {
            conn.start();
            session = conn.createQueueSession(transacted, acknowledgeMode);
        } catch (JMSException e) {
            JMSUtils.closeQuietly(conn);
            throw e;
        }
        // Set only after both the connection and the session exist, so a true value means both
        // were opened.
        isConnected = true;
    }

    JMSQueueSession(QueueConnectionFactory connfactory) throws JMSException {
        // Transacted defaults to true. In a transacted JMS session the acknowledge mode is
        // ignored, and sends and receives take effect only on commit.
        this(connfactory, true, QueueSession.AUTO_ACKNOWLEDGE);
    }

    public QueueSession getQueueSession() {
        return session;
    }

    public JMSQueueSender createSender(String queuename) throws JMSException {
        return new JMSQueueSender(this, queuename);
    }

    public JMSQueueReceiver createReceiver(String queuename) throws JMSException {
        return new JMSQueueReceiver(this, queuename);
    }

    public JMSQueueReceiver createReceiver(String queuename, String messageSelector) throws JMSException {
        return new JMSQueueReceiver(this, queuename, messageSelector);
    }

    @Override
    public void close() {
        if (isConnected) {
            isConnected = false;
            JMSUtils.closeQuietly(session);
            JMSUtils.closeQuietly(conn);
        }
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JMSQueueSession [isConnected=");
        builder.append(isConnected);
        builder.append(", conn=");
        builder.append(conn);
        builder.append(", session=");
        builder.append(session);
        builder.append("]");
        return builder.toString();
    }

}
