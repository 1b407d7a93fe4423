/*
 * Pools JMS queue senders, keyed by queue name, so callers can reuse an open sender instead of
 * opening a new one for every send. Commons-pool creates each sender through the component
 * factory, and checks it is still connected both when it is borrowed and when it is returned.
 * Callers must pair each borrowSender with a returnSender.
 */
package com.zallenor.utils.jms;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class JMSQueueSenderPool {

    /**
     * Adapts the component factory to commons-pool. A sender that fails validation is discarded,
     * and destroying it closes its session and connection.
     */
    private static class JMSQueueSenderFactory implements KeyedPoolableObjectFactory<String, JMSQueueSender> {

        JMSComponentFactory factory;

        JMSQueueSenderFactory(JMSComponentFactory factory) {
            this.factory = factory;
        }

        @Override
        public JMSQueueSender makeObject(String key) throws Exception {
            return factory.newQueueSender(key);
        }

        @Override
        public void destroyObject(String key, JMSQueueSender obj) throws Exception {
            obj.closeSessionAndConnection();
        }

        @Override
        public boolean validateObject(String key, JMSQueueSender obj) {
            return obj.isConnected();
        }

        @Override
        public void activateObject(String key, JMSQueueSender obj) throws Exception {
            // nothing to do
        }

        @Override
        public void passivateObject(String key, JMSQueueSender obj) throws Exception {
            // nothing to do
        }

    }

    private GenericKeyedObjectPool<String, JMSQueueSender> pool;

    public JMSQueueSenderPool(JMSComponentFactory compFactory, long waitTimeout, int maxActive) {
        pool = new GenericKeyedObjectPool<String, JMSQueueSender>(new JMSQueueSenderFactory(compFactory));
        // Validation runs in both directions, so a sender whose connection dropped is never handed
        // out or kept idle.
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
        pool.setMaxWait(waitTimeout);
        // In the keyed pool this limit applies to each queue name separately. When it is reached,
        // a borrow waits up to waitTimeout milliseconds.
        pool.setMaxActive(maxActive);
    }

    public JMSQueueSender borrowSender(String queuename) throws Exception {
        return pool.borrowObject(queuename);
    }

    /**
     * The pool key is read back from the sender's own queue. It must therefore equal the name
     * passed to borrowSender, or the sender lands under a different key. A null sender is ignored.
     */
    public void returnSender(JMSQueueSender sender) throws Exception {
        if (sender != null) {
            String key = sender.getQueue().getQueueName();
            pool.returnObject(key, sender);
        }
    }

    public void close() throws Exception {
        pool.close();
    }

}
