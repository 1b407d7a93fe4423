/*
 * Handler for one REST HTTP method. init takes the servlet configuration, and service handles a
 * request and response pair, reporting failures as RestAPIException or IOException.
 */
package com.zallenor.http.api;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestHttpMethodHandler {

	void init(ServletConfig config) throws ServletException;

	void service(HttpServletRequest req, HttpServletResponse rsp) throws RestAPIException, IOException;
}
