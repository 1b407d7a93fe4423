/*
 * Writes one access-log record per request after the rest of the filter chain has finished, so it
 * can read the request attributes that servlets set while handling it. Status and message come
 * from an exception stored under "key.apiexception", the user id comes from KEY_USERID, and the
 * log key is shared through APIUtils.getLogUUID. Client details are looked up by short names
 * across three sources: the X-Omni-Parameter header parsed as a query string, the cookies, and the
 * query string itself. On both the normal and the exception path the thread-local logger is
 * released, but a record is written only when the chain returns normally.
 */
package com.zallenor.http.api;

import com.zallenor.http.HttpUtil;
import com.zallenor.utils.ThreadUtils;
import com.zallenor.utils.log.AccessLog;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class AccessLogFilter implements Filter {

	/**
	 * Request attribute holding the user id; when it is absent the user id is logged as an empty
	 * string.
	 */
	public static final String KEY_USERID = "com.zallenor.http.api.AccessLogFilter.USERID";
	/**
	 * Request attribute holding the message to log when no exception was stored for the request.
	 */
	public static final String KEY_MSG_WHEN_NO_EXCEPTION = "com.zallenor.http.api.AccessLogFilter.MSG_WHEN_NO_EXCEPTION";
	
	private static Logger log = Logger.getLogger(ThreadUtils.getCurrentStackElement().getClassName());

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse rsp,
			FilterChain chain) throws IOException, ServletException {

		try {
			chain.doFilter(req, rsp);
		} catch (Throwable t) {
			ThreadLocalLogger.getInstance().relesae();
			throw t;
		}
		HttpServletRequest hsq = (HttpServletRequest)req;
		AccessLog accessLog = new AccessLog();
		// Reuses the key set earlier in the request, if there is one, so this line can be matched
		// with other log lines from the same request.
		accessLog.setLogKey(APIUtils.getLogUUID(req));
		accessLog.setUserId(getUserID(hsq));
		accessLog.setCommand(getURI(hsq));
		accessLog.setStatus(getStatus(hsq));
		accessLog.setMessage(getMessage(hsq));
		accessLog.setRemoteIP(getRemoteIP(hsq));
		accessLog.setHostIP(hsq.getLocalAddr());
		accessLog.setHostPort(hsq.getLocalPort());
		
		// The same three maps are passed, in the same order, to every getValue lookup below.
		Map<String, List<String>> header = HttpUtil.parseQueryString(hsq.getHeader("X-Omni-Parameter"));
		Map<String, Cookie> cookies = HttpUtil.toCookieMap(hsq.getCookies());
		Map<String, List<String>> params = HttpUtil.parseQueryString(hsq.getQueryString());
		
		accessLog.setClientType(HttpUtil.getValue("c",header, cookies, params));
		accessLog.setClientVersion(HttpUtil.getValue("v",header, cookies, params));
		accessLog.setXVer(HttpUtil.getValue("x-v",header, cookies, params));
		accessLog.setSid(HttpUtil.getValue("sid",header, cookies, params));
		
		accessLog.setManufacturer(HttpUtil.getValue("EEE_MANU",header, cookies, params));
		accessLog.setProductName(HttpUtil.getValue("EEE_PROD",header, cookies, params));
		accessLog.setOs(HttpUtil.getValue("OS_VER",header, cookies, params));
		accessLog.setSkuNumber(HttpUtil.getValue("x-skunum",header, cookies, params));
		
		accessLog.setLastCommandLength(HttpUtil.getValue("l",header, cookies, params));
		accessLog.setLastCommandResponseTime(HttpUtil.getValue("d",header, cookies, params));
		accessLog.setLastCommandTime(HttpUtil.getValue("t",header, cookies, params));
		accessLog.setLastCommandUrl(HttpUtil.getValue("a",header, cookies, params));
		
		log.info(accessLog.toString());	
	
		// Released only after the record is logged, on the normal path.
		ThreadLocalLogger.getInstance().relesae();

	}

	/**
	 * X-Forwarded-For is returned exactly as sent; the socket address is used only when the header
	 * is missing.
	 */
	private String getRemoteIP(HttpServletRequest hsq) {
		String addr = hsq.getHeader("X-Forwarded-For");
		if (addr == null) {
			addr = hsq.getRemoteAddr();
		}
		return addr;
	}

	

	@Deprecated
	protected String getClientInfoString(HttpServletRequest hsq) {
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> header = HttpUtil.parseQueryString(hsq.getHeader("X-Omni-Parameter"));
		Map<String, Cookie> cookies = HttpUtil.toCookieMap(hsq.getCookies());
		Map<String, List<String>> params = HttpUtil.parseQueryString(hsq.getQueryString());
		sb.append('|').append(HttpUtil.getValue("c",header, cookies, params));		
		sb.append('|').append(HttpUtil.getValue("v",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("x-v",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("sid",header, cookies, params));
		
		sb.append('|').append(HttpUtil.getValue("EEE_MANU",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("EEE_PROD",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("OS_VER",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("x-skunum",header, cookies, params));
		
		sb.append('|').append(HttpUtil.getValue("l",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("d",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("t",header, cookies, params));
		sb.append('|').append(HttpUtil.getValue("a",header, cookies, params));
		return sb.toString();

	}

	protected String getUserID(HttpServletRequest hsq) {
		return hsq.getAttribute(KEY_USERID) != null ? (String)hsq.getAttribute(KEY_USERID) : "";
	}

	/**
	 * A stored exception's message takes priority over KEY_MSG_WHEN_NO_EXCEPTION; the empty string
	 * is returned only when both are missing.
	 */
	protected String getMessage(HttpServletRequest hsq) {
		Exception e = (Exception)hsq.getAttribute("key.apiexception");
		if(e != null){
			return e.getMessage();
		}else{
			String msgWhenNoException = (String)hsq.getAttribute(KEY_MSG_WHEN_NO_EXCEPTION);
			return msgWhenNoException != null ? msgWhenNoException : "";
		}
	}

	/**
	 * Maps the stored exception to a status code: none gives "0", an APIException gives its error
	 * code (code 5 gives "5"), a RestAPIException gives its return code, and any other exception
	 * gives "-999".
	 */
	protected String getStatus(HttpServletRequest hsq) {
		Exception e = (Exception)hsq.getAttribute("key.apiexception");
		if(e == null){
			return "0";
		}else if(e instanceof APIException){
			return String.valueOf(((APIException)e).getErrorCode());
		}else if(e instanceof RestAPIException){
			return String.valueOf(((RestAPIException)e).getReturnCode());
		}else{
			return "-999";
		}
	}

	@Deprecated
	protected String getURI(HttpServletRequest hsq) {
		return hsq.getRequestURI();
	}

}
