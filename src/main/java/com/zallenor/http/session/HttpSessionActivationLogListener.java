/*
 * Logs at trace level, with the session id, when the container signals that a session is about to
 * be passivated or has just been activated.
 */
package com.zallenor.http.session;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.Logger;

/**
 * The container notifies it only while an instance is bound as an attribute of the session.
 */
public class HttpSessionActivationLogListener implements HttpSessionActivationListener {
  private static Logger log = Logger.getLogger(HttpSessionActivationLogListener.class);
  
  
  @Override
  public void sessionDidActivate(HttpSessionEvent e) {
    log.trace("sid:"+e.getSession().getId()+" Did Activate.");
  }

  @Override
  public void sessionWillPassivate(HttpSessionEvent e) {
    log.trace("sid:"+e.getSession().getId()+" Will Passivate.");
  }

}
