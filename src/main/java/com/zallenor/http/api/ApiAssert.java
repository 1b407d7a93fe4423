/*
 * Guard helpers for API code. Each checks one condition; if it fails, the message is logged at
 * error level to the thread-local logger and an APIException is thrown with the given status code
 * and message.
 */
package com.zallenor.http.api;

import com.zallenor.utils.log.ThreadLocalLogger;

import org.apache.commons.lang.StringUtils;

public class ApiAssert {

	public static void assertNotNull(Object obj,int ifFailedStatusCode,String ifFailedMsg) throws APIException{
		if(obj!=null)
			return;
		ThreadLocalLogger.getInstance().error(ifFailedMsg);
		throw new APIException(ifFailedStatusCode,ifFailedMsg);
	}
	
	/**
	 * Blank follows commons-lang: null, empty or whitespace-only text fails.
	 */
	public static void assertNotBlank(String text,int ifFailedStatusCode,String ifFailedMsg) throws APIException{
		if(StringUtils.isNotBlank(text))
			return;
		ThreadLocalLogger.getInstance().error(ifFailedMsg);
		throw new APIException(ifFailedStatusCode,ifFailedMsg);
	}

	public static void assertTrue(boolean predicate, int ifFailedStatusCode, String ifFailedMsg) throws APIException {
		if(predicate)
			return;
		ThreadLocalLogger.getInstance().error(ifFailedMsg);
		throw new APIException(ifFailedStatusCode,ifFailedMsg);
		
	}
	
}
