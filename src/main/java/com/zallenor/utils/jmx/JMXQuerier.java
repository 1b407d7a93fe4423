/*
 * Command-line tool that reads one MBean attribute from a remote JVM over JMX/RMI and prints its
 * value. It accepts 3 or 5 arguments, with credentials optional in the middle. On any failure it
 * prints "ERROR" and writes the arguments and the stack trace to a timestamped log file in the
 * working directory.
 */
package com.zallenor.utils.jmx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXQuerier {
    public static void main(String... args) throws FileNotFoundException {
        if (!(args.length == 5 || args.length == 3)) {
            System.out.println("require args: JMXURL [username] [password] ObjectName AttributeName");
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
            // ObjectName and AttributeName are always the last two arguments
            String objectName = args[args.length - 2];
            String attributeName = args[args.length - 1];
            if (args.length == 5) {
                System.out.println(query(url, new String[] { args[1], args[2] }, objectName, attributeName));
            } else if (args.length == 3) {
                System.out.println(query(url, null, objectName, attributeName));
            }
        } catch (Exception e) {
            // The file name is the class name plus the current epoch milliseconds, for example
            // "JMXQuerier.1700000000000.log".
            PrintWriter out = new PrintWriter(new File(JMXQuerier.class.getSimpleName() + "."
                    + System.currentTimeMillis() + ".log"));
            out.println(Arrays.toString(args));
            e.printStackTrace(out);
            out.flush();
            out.close();
            System.out.println("ERROR");
        }
    }

    /**
     * Opens a connection, reads one attribute and always closes the connection in finally, even
     * when the lookup throws.
     */
    private static Object query(String jmxurl, String[] credentials, String objectName, String attributeName)
            throws IOException, MalformedObjectNameException, AttributeNotFoundException,
            InstanceNotFoundException, MBeanException, ReflectionException {
        JMXConnector conn = null;
        JMXServiceURL url = new JMXServiceURL(jmxurl);

        Map<String, String[]> env = new HashMap<String, String[]>();
        env.put(JMXConnector.CREDENTIALS, credentials);
        try {
            conn = JMXConnectorFactory.connect(url, env);

            MBeanServerConnection mbsc = conn.getMBeanServerConnection();

            ObjectName aname = new ObjectName(objectName);

            return mbsc.getAttribute(aname, attributeName);
        } finally {
            if (conn != null)
                conn.close();
        }
    }
}
