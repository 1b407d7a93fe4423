/*
 * Closes an AutoCloseable and turns any failure of close into a logged warning instead of a thrown
 * exception.
 */
package com.zallenor.utils.jms;

import org.apache.log4j.Logger;

public final class JMSUtils {

    private static final Logger log = Logger.getLogger(JMSUtils.class);

    private JMSUtils() {
    }

    // a connection, session, producer or consumer; null is skipped
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Passing e keeps the stack trace in the log.
                log.warn(e.getMessage(), e);
            }
        }
    }
}
