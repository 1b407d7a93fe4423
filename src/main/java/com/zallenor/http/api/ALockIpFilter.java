/*
 * Servlet filter that lets a request through only when its remote address falls within IP ranges
 * supplied by a subclass; otherwise it runs a subclass hook and answers 403. init() loads the
 * ranges into the InetRange looked up under getIpFilterName(), and doFilter() looks it up again
 * under the same name, so an override must return a stable name.
 */
package com.zallenor.http.api;

import com.zallenor.utils.InetRange;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Filter that only lets requests through whose remote address lies in the
 * IP ranges returned by {@link #getIPRangeList()}; all others get 403.
 */
public abstract class ALockIpFilter implements Filter {

	private static Logger log = Logger.getLogger(ALockIpFilter.class);
	
	private static final String FilterName = "LockIpFilter";

	
	public ALockIpFilter() {
		super();
	}

	public void destroy() {
	}

	public final void init(FilterConfig filterConfig) throws ServletException {
		List<String> list = getIPRangeList();
		// With no ranges nothing is registered, and doFilter then rejects every request, because
		// isFORBIDDEN starts as true.
		if(list == null || list.size() == 0){
			return;
		}
		
		InetRange inetRange = InetRange.getInetRange(getIpFilterName());
		for(String iprange : list){
			inetRange.addIPRange(iprange);
		}
	}
	
	public abstract List<String> getIPRangeList();

	public abstract void doForbiddenProscss(HttpServletRequest request, HttpServletResponse response);
	
	public String getIpFilterName(){
		return FilterName;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletResponse httpresponse = (HttpServletResponse) response;
		HttpServletRequest httprequest = (HttpServletRequest) request;
		
		// Requests are denied by default; only a non-empty range set that contains the address
		// lets them through.
		boolean isFORBIDDEN = true;
		
		InetRange inetRange = InetRange.getInetRange(getIpFilterName());
		if(inetRange != null && inetRange.getAll() != null && inetRange.getAll().length > 0){
			String remoteip = request.getRemoteAddr();
			isFORBIDDEN = !inetRange.contains(InetAddress.getByName(remoteip));
		}
		
		if(isFORBIDDEN){
			log.error("Exception:RemoteIP(" + request.getRemoteAddr() + ") not in trusted list" );
			// The subclass hook runs first, then the 403 is sent with the remote address in its
			// message.
			doForbiddenProscss(httprequest, httpresponse);
			
			httpresponse.sendError(HttpServletResponse.SC_FORBIDDEN,"Exception:RemoteIP(" + request.getRemoteAddr() + ") not in trusted list" );
		}else {
			chain.doFilter(request, response);
		}

	}
}
