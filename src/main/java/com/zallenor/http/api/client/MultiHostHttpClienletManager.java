/*
 * Keeps one shared MultiHostHttpClienlet per distinct HostList, so callers passing equal lists
 * reuse the same client, timeouts and request properties.
 */
package com.zallenor.http.api.client;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

 public class MultiHostHttpClienletManager {
   private static final Logger log = Logger.getLogger(MultiHostHttpClienletManager.class);
  
  /**
   * Keyed by HostList equals and hashCode; entries are never removed.
   */
  private static final Map<HostList, MultiHostHttpClienlet> clientMap = new HashMap<HostList, MultiHostHttpClienlet>();

  /**
   * Synchronized so concurrent callers for one list create a single client.
   */
  public static synchronized MultiHostHttpClienlet getMultiHostHttpClienlet(HostList hosts)
      throws MalformedURLException {
    MultiHostHttpClienlet c = clientMap.get(hosts);
    if (c == null) {
      c = new MultiHostHttpClienlet(hosts);
      clientMap.put(hosts, c);
    }
    log.debug("MultiHostHttpClienlet connect to "+c.getHostList());
    return c;
  }

}
