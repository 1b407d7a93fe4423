/*
 * Gives each thread its own log4j logger and a random UUID, and prefixes every message with that
 * id so one thread's lines can be grouped. A single shared instance is returned, but all of its
 * state lives in two ThreadLocals. getInstance fills them on a thread's first use. init can
 * replace them, and clean or relesae empties them, so the next getInstance on that thread starts
 * again with a new UUID.
 */
package com.zallenor.utils.log;

import com.zallenor.utils.StringUtils;
import com.zallenor.utils.ThreadUtils;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ThreadLocalLogger {
    private static ThreadLocalLogger self = new ThreadLocalLogger();
    private static ThreadLocal<Logger> log = new ThreadLocal<Logger>();
    private static ThreadLocal<String> uuid = new ThreadLocal<String>();

    private ThreadLocalLogger() {
    }

    public static ThreadLocalLogger getInstance() {
        // Set up a logger and id for this thread on first use
        if (log.get() == null) {
            // Both values are set together, so checking only the logger is enough to tell whether
            // this thread is initialized.
            self.init(Logger.getLogger(ThreadUtils.getCallerClassName()),
                    UUID.randomUUID().toString());
        }
        return self;
    }

    /**
     * Overrides the logger and id for the calling thread only. Other threads keep their own
     * values.
     */
    public ThreadLocalLogger init(Logger log, String uuid) {
        ThreadLocalLogger.log.set(log);
        ThreadLocalLogger.uuid.set(uuid);
        return this;
    }

    public static void clean() {
        log.set(null);
        uuid.set(null);
    }

    public void relesae() {
        log.set(null);
        uuid.set(null);
    }

    public Logger getLogger() {
        return log.get();
    }

    public String getUuid() {
        return uuid.get();
    }

    public void trace(String msg) {
        getLogger().trace(getIndividualMessage(msg));
    }

    public void trace(String msg, Throwable e) {
        trace(e, msg);
    }

    /**
     * Varargs overloads put the Throwable first. The (String, Throwable) forms forward here so
     * that the Throwable is not taken as part of the message.
     */
    public void trace(Throwable e, String... msg) {
        getLogger().trace(getIndividualMessage(msg), e);
    }

    public void debug(String... msg) {
        getLogger().debug(getIndividualMessage(msg));
    }

    public void debug(String msg, Throwable e) {
        debug(e, msg);
    }

    public void debug(Throwable e, String... msg) {
        getLogger().debug(getIndividualMessage(msg), e);
    }

    public void info(String msg) {
        getLogger().info(getIndividualMessage(msg));
    }

    public void info(String msg, Throwable e) {
        info(e, msg);
    }

    public void info(Throwable e, String... msg) {
        getLogger().info(getIndividualMessage(msg), e);
    }

    public void warn(String msg) {
        getLogger().warn(getIndividualMessage(msg));
    }

    public void warn(String msg, Throwable e) {
        warn(e, msg);
    }

    public void warn(Throwable e, String... msg) {
        getLogger().warn(getIndividualMessage(msg), e);
    }

    public void error(String msg) {
        getLogger().error(getIndividualMessage(msg));
    }

    public void error(String msg, Throwable e) {
        error(e, msg);
    }

    public void error(Throwable e, String... msg) {
        getLogger().error(getIndividualMessage(msg), e);
    }

    public void fatal(String msg) {
        getLogger().fatal(getIndividualMessage(msg));
    }

    public void fatal(String msg, Throwable e) {
        fatal(e, msg);
    }

    public void fatal(Throwable e, String... msg) {
        getLogger().fatal(getIndividualMessage(msg), e);
    }

    /**
     * Builds the prefix from "[", the thread's id and "]" followed by the message parts, using
     * StringUtils.objcat.
     */
    private String getIndividualMessage(String... msg) {
        return StringUtils.objcat("[", getUuid(), "]", msg);
    }
}
