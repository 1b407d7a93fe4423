/*
 * Command-line tool that connects to a remote JVM over JMX/RMI and prints a stack dump for every
 * thread, in a format similar to jstack. It takes a service address and optional username and
 * password, and expands the address into a full RMI URL. It calls the platform Threading MBean's
 * dumpAllThreads operation and formats each returned CompositeData record. Output begins with
 * "START" and ends with "DONE", or with "ERROR" plus a timestamped log file holding the arguments
 * and the stack trace.
 */
package com.zallenor.utils.jmx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Prints a thread dump of a remote JVM obtained over JMX.
 */
public class JMXThreadDumper {
    public static void main(String... args) throws FileNotFoundException {
        System.out.println("START");
        if (!(args.length == 1 || args.length == 3)) {
            System.out.println("require args: JMXURL [username] [password]");
            return;
        }
        String url = args[0];
        if (!url.startsWith("service:jmx:rmi:///jndi/rmi://")) {
            url = "service:jmx:rmi:///jndi/rmi://" + url;
        }
        if (!url.endsWith("/jmxrmi")) {
            url += "/jmxrmi";
        }

        try {

            if (args.length == 3) {
                threadDump(url, new String[] { args[1], args[2] });
            } else if (args.length == 1) {
                threadDump(url, null);
            }
            System.out.println("DONE");
        } catch (Exception e) {
            e.printStackTrace();
            PrintWriter out = new PrintWriter(new File(JMXThreadDumper.class.getSimpleName() + "."
                    + System.currentTimeMillis() + ".log"));
            out.println(Arrays.toString(args));
            e.printStackTrace(out);
            out.flush();
            out.close();
            System.out.println("ERROR");
        }
    }

    /**
     * The connection is closed in finally whether or not the dump succeeds. The credentials entry
     * is only set when a username and password were given.
     */
    private static void threadDump(String jmxurl, String[] credentials) throws IOException,
            MalformedObjectNameException, ReflectionException, NullPointerException, InstanceNotFoundException,
            MBeanException {
        JMXConnector conn = null;
        JMXServiceURL url = new JMXServiceURL(jmxurl);

        Map<String, String[]> env = new HashMap<String, String[]>();
        if (credentials != null) {
            env.put(JMXConnector.CREDENTIALS, credentials);
        }
        try {
            conn = JMXConnectorFactory.connect(url, env);

            MBeanServerConnection mbsc = conn.getMBeanServerConnection();

            // The two true flags ask for locked monitors and locked synchronizers. The signature
            // array must name the primitive type "boolean" to match the remote operation.
            CompositeData[] datas = (CompositeData[]) mbsc.invoke(
                    new ObjectName("java.lang:type=Threading"),
                    "dumpAllThreads",
                    new Object[] { Boolean.TRUE, Boolean.TRUE },
                    new String[] { "boolean", "boolean" });

            for (CompositeData data : datas) {
                StringBuilder sb = new StringBuilder();
                sb.append("Name:").append(data.get("threadName")).append("\n");
                String lockName = (String) data.get("lockName");
                // A thread waiting on a lock shows it on the state line, for example
                // "State:BLOCKED on java.lang.Object@1b6d3586".
                if (lockName != null) {
                    sb.append("State:").append(data.get("threadState")).append(" on ").append(lockName).append("\n");
                } else {
                    sb.append("State:").append(data.get("threadState")).append("\n");
                }
                sb.append("Total blocked:").append(data.get("blockedCount")).append(" Total waited:")
                        .append(data.get("waitedCount")).append("\n");

                CompositeData[] lockedMonitors = (CompositeData[]) data.get("lockedMonitors");
                StackTraceElement lste = null;
                String strLock = null;

                CompositeData[] stacks = (CompositeData[]) data.get("stackTrace");
                // Only the first locked monitor is taken. Its frame and its "class@hexhash" label
                // are kept so they can be marked in the stack below.
                if (lockedMonitors != null && lockedMonitors.length > 0) {
                    CompositeData monitor = lockedMonitors[0];
                    CompositeData lsf = (CompositeData) monitor.get("lockedStackFrame");
                    lste = new StackTraceElement(
                            (String) lsf.get("className"),
                            (String) lsf.get("methodName"),
                            (String) lsf.get("fileName"),
                            (Integer) lsf.get("lineNumber"));
                    // The identity hash code is shown in hex, so 28 is printed as "1c".
                    strLock = monitor.get("className") + "@" + Integer.toHexString((Integer) monitor.get("identityHashCode"));
                }

                for (CompositeData stack : stacks) {
                    StackTraceElement ste = new StackTraceElement(
                            (String) stack.get("className"),
                            (String) stack.get("methodName"),
                            (String) stack.get("fileName"),
                            (Integer) stack.get("lineNumber"));
                    sb.append("\t at ").append(ste).append("\n");
                    // StackTraceElement equality compares class, method, file and line. The "-
                    // locked" line therefore follows only the exact frame where the monitor was
                    // taken. When no monitor was found, lste is null and this never matches.
                    if (ste.equals(lste)) {
                        sb.append("\t\t - locked ").append(strLock).append("\n");
                    }
                }

                System.out.println(sb);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
}
