package com.brireria.util.header.valid;

import com.zallenor.http.api.APIException;

/**
 * One link of the header validation chain: handle() checks and then hands on to the next link.
 * 
 */
public interface ValidChain {

	/**
	 * Throws APIException to stop the chain; the shown checks use AUTHORIZATION_FAIL.
	 */
	public void handle() throws APIException;

	/**
	 * The caller sets the link order. The tests chain IP, then package ID, then program key.
	 */
	public void setNext(ValidChain nextChain);

}
