/*
 * Keeps one shared list of base URLs per protocol and host-list combination, and narrows each to
 * the hosts that passed the latest reachability probe. getHostList creates and registers a list on
 * first request, and lists with more than one host add their socket addresses to a static set. A
 * background EnqueuerThread, started at class load, probes every address in that set in parallel
 * on a thread pool each interval and records passes in a shared map. It then pushes the passing
 * addresses to every registered list, which keeps only its own hosts. Callers iterate the current
 * active hosts; stop ends probing and is also run by a shutdown hook.
 */
package com.zallenor.http.api.client;

import com.brireria.utils.ACNetUtils;
import com.zallenor.http.HttpUtil;
import com.zallenor.utils.ConfigUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.ThreadUtils;
import com.zallenor.utils.log.Log4JUtils;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public final class ActiveRandomHostList implements HostList {
    private static Logger log = Log4JUtils.getClassnameLogger();
    /**
     * Union of socket addresses from all multi-host lists. Because it is a set, an address shared
     * by several lists is probed once per pass.
     */
    private static Set<SocketAddress> addressSet = ConcurrentHashMap.newKeySet();
    /**
     * Used as a concurrent set of addresses whose last probe passed; only the keys are read.
     */
    private static Map<SocketAddress, String> activeAddressSet = new ConcurrentHashMap<SocketAddress, String>();
    /**
     * Registry keyed by protocol and the exact host strings, so equal arguments return the same
     * instance.
     */
    private static Map<HostListKey, ActiveRandomHostList> hostlistMap = new ConcurrentHashMap<HostListKey, ActiveRandomHostList>();
    private static ExecutorService pool = Executors.newCachedThreadPool();
    private static volatile EnqueuerThread enqueuer;
    private static boolean keeprunning = true;
    private static int socketTimeoutMillis = 3000;
    /**
     * Pause between probe passes, read from a system property with 5000 ms as the fallback. This
     * value and the socket timeout are read again on each pass, so setter changes apply from the
     * next one.
     */
    private static long enqueueIntervalMillis = ConfigUtils.getSystemProperties().getLong("com.brireria.cloud.amos.enqueueinterval", 5000);

    public static int getSocketTimeoutMillis() {
        return socketTimeoutMillis;
    }

    public static void setSocketTimeout(int socketTimeoutMillis) {
        ActiveRandomHostList.socketTimeoutMillis = socketTimeoutMillis;
    }

    public static long getEnqueueIntervalMillis() {
        return enqueueIntervalMillis;
    }

    public static void setEnqueueIntervalMillis(long enqueueIntervalMillis) {
        ActiveRandomHostList.enqueueIntervalMillis = enqueueIntervalMillis;
    }

    public static long getLastEnqueueTime() {
        // Zero until the running thread completes its first pass. After a restart it reports the
        // new thread's value.
        return enqueuer.lastEnqueueTime;
    }

    /**
     * The old thread stops even though keeprunning is set back to true, because its loop also
     * requires enqueuer == this. Interrupting it makes a waiting invokeAll throw, which sends it
     * back to that check.
     */
    public static void restartEnqueueThread() {
        keeprunning = false;
        enqueuer.interrupt();
        enqueuer = new EnqueuerThread();
        keeprunning = true;
        enqueuer.start();
    }

    static {
        // Probing starts as soon as the class loads. Until a multi-host list is registered, each
        // pass finds addressSet empty and just sleeps.
        enqueuer = new EnqueuerThread();
        enqueuer.start();
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    public static void stop() {
        keeprunning = false;
        enqueuer.interrupt();
        // shutdownNow interrupts running probes and accepts no further ones.
        pool.shutdownNow();
    }

    /**
     * <pre>
     * 允許的協定為 http 及 https
     *
     * 1 A:192.168.1.1
     * 1 B:192.168.1.2
     * 1 C:192.168.1.3
     * 2 AA:192.168.2.1
     * 2 BB:192.168.2.2
     * 2 CC:192.168.2.3
     *
     * Case 1:
     * host list 1 A,B,C
     * host list 2 AA,BB,CC
     * 會分組監管
     *
     * Case 2:
     * host list 1 A,AA
     * host list 2 B,BB
     * host list 3 C,CC
     * A,AA
     * B,BB
     * C,CC
     * 會合併後監管
     * </pre>
     */
    public static ActiveRandomHostList getHttpHostList(String... hosts)
            throws MalformedURLException {
        return getHostList("http", Arrays.asList(hosts));
    }

    /**
     * <pre>
     * 允許的協定為 http 及 https
     *
     * 1 A:192.168.1.1
     * 1 B:192.168.1.2
     * 1 C:192.168.1.3
     * 2 AA:192.168.2.1
     * 2 BB:192.168.2.2
     * 2 CC:192.168.2.3
     *
     * Case 1:
     * host list 1 A,B,C
     * host list 2 AA,BB,CC
     * 會分組監管
     *
     * Case 2:
     * host list 1 A,AA
     * host list 2 B,BB
     * host list 3 C,CC
     * A,AA
     * B,BB
     * C,CC
     * 會合併後監管
     * </pre>
     */
    public static ActiveRandomHostList getHttpsHostList(String... hosts)
            throws MalformedURLException {
        return getHostList("https", Arrays.asList(hosts));
    }

    /**
     * <pre>
     * 允許的協定為 http 及 https
     *
     * 1 A:192.168.1.1
     * 1 B:192.168.1.2
     * 1 C:192.168.1.3
     * 2 AA:192.168.2.1
     * 2 BB:192.168.2.2
     * 2 CC:192.168.2.3
     *
     * Case 1:
     * host list 1 A,B,C
     * host list 2 AA,BB,CC
     * 會分組監管
     *
     * Case 2:
     * host list 1 A,AA
     * host list 2 B,BB
     * host list 3 C,CC
     * A,AA
     * B,BB
     * C,CC
     * 會合併後監管
     * </pre>
     */
    public static ActiveRandomHostList getHttpHostList(List<String> hostList)
            throws MalformedURLException {
        return getHostList("http", hostList);
    }

    /**
     * <pre>
     * 允許的協定為 http 及 https
     *
     * 1 A:192.168.1.1
     * 1 B:192.168.1.2
     * 1 C:192.168.1.3
     * 2 AA:192.168.2.1
     * 2 BB:192.168.2.2
     * 2 CC:192.168.2.3
     *
     * Case 1:
     * host list 1 A,B,C
     * host list 2 AA,BB,CC
     * 會分組監管
     *
     * Case 2:
     * host list 1 A,AA
     * host list 2 B,BB
     * host list 3 C,CC
     * A,AA
     * B,BB
     * C,CC
     * 會合併後監管
     * </pre>
     */
    public static ActiveRandomHostList getHttpsHostList(List<String> hostList)
            throws MalformedURLException {
        return getHostList("https", hostList);
    }

    public static ActiveRandomHostList getHostList(String protocol,
            List<String> hostList) throws MalformedURLException {
        // The key holds the caller's list and compares protocol plus list contents in order, so
        // [A,B] and [B,A] give two separate instances.
        HostListKey key = new HostListKey(protocol, hostList);
        ActiveRandomHostList rahl = hostlistMap.get(key);
        if (rahl == null) {
            rahl = new ActiveRandomHostList(protocol, hostList);
            hostlistMap.put(key, rahl);
            // single-host lists are never health-checked
            if (hostList.size() > 1) {
                addressSet.addAll(rahl.getAddresses());
            }
        }
        return rahl;
    }

    private static SocketAddress toSocketAddress(String urlString)
            throws MalformedURLException {
        URL url = new URL(urlString);
        // An explicit port wins; otherwise URL.getDefaultPort gives 80 for http and 443 for https.
        return new InetSocketAddress(url.getHost(), (url.getPort() > 0 ? url
                .getPort() : url.getDefaultPort()));
    }

    private static class ShutdownHook extends Thread {
        @Override
        public void run() {
            ActiveRandomHostList.stop();
        }
    }

    private static class CheckerThread implements Runnable {
        SocketAddress addr;

        private CheckerThread(SocketAddress addr) {
            this.addr = addr;
        }

        @Override
        public void run() {
            log.info(addr + " checking...");
            try {
                // A probe passes whenever this call returns without throwing; only that decides
                // the outcome.
                ACNetUtils.isActiveHost(addr, socketTimeoutMillis);
                activeAddressSet.put(addr, "");
                log.trace(addr + " check passed");
            } catch (Exception e) {
                activeAddressSet.remove(addr);
                log.warn(addr + " check failed", e);
            }
        }
    }

    private static class EnqueuerThread extends Thread {
        private long lastEnqueueTime;

        @Override
        public void run() {
            log.info("EnqueuerThread start...");
            while (keeprunning && enqueuer == this) {
                if (!addressSet.isEmpty()) {
                    List<Callable<Object>> checks = new ArrayList<Callable<Object>>();
                    for (SocketAddress addr : addressSet) {
                        checks.add(Executors.callable(new CheckerThread(addr)));
                    }
                    try {
                        // invokeAll blocks until every probe of this pass has finished. An
                        // interrupt skips the rest of the pass, including the sleep, and re-tests
                        // the loop condition.
                        pool.invokeAll(checks);
                    } catch (InterruptedException e) {
                        continue;
                    }
                    // When no address passes anywhere, the lists keep their previous active hosts
                    // rather than being emptied.
                    if (activeAddressSet.isEmpty()) {
                        log.error("all addr check failed host:" + addressSet);
                    } else {
                        log.trace("activeAddressSet:" + activeAddressSet);
                        // Every registered list is updated, including single-host ones, which
                        // ignore the call.
                        for (ActiveRandomHostList arhl : hostlistMap.values()) {
                            arhl.updateActiveHost(activeAddressSet.keySet());
                        }
                    }
                }
                lastEnqueueTime = System.currentTimeMillis();
                ThreadUtils.sleepQuietly(enqueueIntervalMillis);
            }
            log.info("EnqueuerThread stop...");
        }
    }

    private static class HostListKey {
        private String protocol;
        private List<String> hostList;

        private HostListKey(String protocol, List<String> hostList) {
            this.protocol = protocol;
            this.hostList = hostList;
        }

        @Override
        public int hashCode() {
            // Mixes the protocol and list hashes with a constant, so equal keys always give equal
            // hashes, as equals requires.
            return 0x3E5 ^ protocol.hashCode() ^ hostList.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof HostListKey) {
                HostListKey rhs = (HostListKey) obj;
                if (protocol != null && protocol.equals(rhs.protocol)
                        && hostList != null && hostList.equals(rhs.hostList)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Replaced as a whole and never modified after publication; being volatile, an iterator keeps
     * walking the list that was current when it was obtained.
     */
    private volatile List<String> activeHostList = new LinkedList<String>();
    private Map<SocketAddress, String> hostList;

    private ActiveRandomHostList(String protocol, List<String> hostList)
            throws MalformedURLException {
        this.hostList = new HashMap<SocketAddress, String>(hostList.size());
        for (String host : hostList) {
            if (!(host.startsWith("http://") || host.startsWith("https://"))) {
                host = protocol + "://" + host;
            }
            SocketAddress addr = toSocketAddress(host);
            this.hostList.put(addr, host);
            this.activeHostList.add(host);
        }
    }

    private void updateActiveHost(Set<SocketAddress> activeAddresses) {
        if (hostList.size() > 1) {
            List<String> list = new LinkedList<String>();
            // The new order follows the shared active set's iteration, not the order passed in.
            // With hosts A, B and C and active addresses A, C and X, the list becomes A and C in
            // that set's order.
            for (SocketAddress addr : activeAddresses) {
                String host = hostList.get(addr);
                if (host != null) {
                    list.add(host);
                }
            }
            // If none of this list's hosts passed, the previous active list stays.
            if (!list.isEmpty()) {
                activeHostList = list;
            }
        }
    }

    private Set<SocketAddress> getAddresses() {
        return hostList.keySet();
    }

    @Override
    public Iterator<String> iterator() {
        return activeHostList.iterator();
    }

    @Override
    public List<String> getHostList() {
        // Returns a copy of all configured URLs, whatever the probe results.
        return new ArrayList<String>(hostList.values());
    }

    @Override
    public int size() {
        // size and isEmpty count distinct addresses, not active hosts.
        return hostList.size();
    }

    @Override
    public boolean isEmpty() {
        return hostList.isEmpty();
    }

    @Override
    public String toString() {
        return StringUtils.objcat("activeHostList:", activeHostList,
                " hostList:", hostList.values());
    }

    /**
     * Demo that builds one single-host list and three overlapping multi-host lists, prints their
     * state every five seconds, restarts probing midway, then stops.
     */
    public static void main(String... args) throws MalformedURLException {
        System.out.println("INIT");
        ActiveRandomHostList one = getHttpHostList(HttpUtil.makeMultiUrl(Arrays
                .asList("10.0.0.1:8080"), "/one"));
        ActiveRandomHostList abc = getHttpHostList(HttpUtil.makeMultiUrl(Arrays
                .asList("127.0.0.1:8080", "192.168.1.231:8080"), "/abc"));
        ActiveRandomHostList def = getHttpHostList(HttpUtil.makeMultiUrl(Arrays
                .asList("127.0.0.1:8080", "192.168.1.232:8080"), "/def"));
        ActiveRandomHostList ghi = getHttpHostList(HttpUtil.makeMultiUrl(Arrays
                .asList("192.168.1.231:8080", "192.168.1.232:8080"), "/ghi"));
        System.out.println(addressSet);
        System.out.println("FINI");

        for (int i = 0; i < 10; i++) {
            System.out.println(one);
            System.out.println(abc);
            System.out.println(def);
            System.out.println(ghi);
            ThreadUtils.sleepQuietly(5000);
        }
        restartEnqueueThread();
        for (int i = 0; i < 10; i++) {
            System.out.println(one);
            System.out.println(abc);
            System.out.println(def);
            System.out.println(ghi);
            ThreadUtils.sleepQuietly(5000);
        }
        stop();
    }
}
