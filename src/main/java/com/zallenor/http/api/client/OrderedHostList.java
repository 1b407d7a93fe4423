package com.zallenor.http.api.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OrderedHostList implements HostList {
  protected List<String> hostList;

  public OrderedHostList(String... hosts) {
    this("http", hosts);
  }

  protected OrderedHostList(String protocol, String... hosts) {
    String[] urls = new String[hosts.length];
    int i = 0;
    for (String host : hosts) {
      if(!(host.startsWith("http://") || host.startsWith("https://"))) {
        host = protocol+"://"+host;
      }
      urls[i++] = host;
    }
    // Arrays.asList gives a fixed-size list, so hosts cannot be added or removed later.
    hostList = Arrays.asList(urls);
  }

  public int size() {
    return hostList.size();
  }

  public boolean isEmpty() {
    return hostList.isEmpty();
  }

  public Iterator<String> iterator() {
    return hostList.iterator();
  }

  public List<String> getHostList() {
    return Collections.unmodifiableList(hostList);
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof OrderedHostList) {
      return hostList.equals(((OrderedHostList) obj).hostList);
    }
    return false;
  }

  public int hashCode() {
    // Built from hostList, as equals is, so equal lists hash alike and work as map keys.
    return hostList.hashCode() * 997;
  }

  public String toString() {
    return hostList.toString();
  }
}
