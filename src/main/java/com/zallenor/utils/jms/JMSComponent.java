package com.zallenor.utils.jms;

/**
 * A JMS resource that can be closed.
 */
public interface JMSComponent {

    void close();

}
