package com.zallenor.utils.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

public final class JMSUtils {

    private static final Logger log = Logger.getLogger(JMSUtils.class);

    private JMSUtils() {
    }

    public static void closeQuietly(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (JMSException e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    public static void closeQuietly(Session session) {
        if (session != null) {
            try {
                session.close();
            } catch (JMSException e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    public static void closeQuietly(MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            } catch (JMSException e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    public static void closeQuietly(MessageConsumer consumer) {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (JMSException e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

}
