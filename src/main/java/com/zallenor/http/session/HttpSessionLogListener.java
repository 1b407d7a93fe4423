/*
 * Writes a trace-level log line with the session id whenever the container reports a session
 * created or destroyed; the event is not otherwise used.
 */
package com.zallenor.http.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class HttpSessionLogListener implements HttpSessionListener {
  private static Logger log = Logger.getLogger(HttpSessionLogListener.class);
  
  @Override
  public void sessionCreated(HttpSessionEvent e) {
    log.trace("sid:"+e.getSession().getId()+" Created.");
  }

  /**
   * Runs before the session is invalidated, so getId is still valid here.
   */
  @Override
  public void sessionDestroyed(HttpSessionEvent e) {
    log.trace("sid:"+e.getSession().getId()+" Destroyed.");
  }

}
