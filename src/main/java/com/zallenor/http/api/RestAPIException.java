/*
 * Checked exception that carries a ReturnCode. The two-argument constructor uses the code's reason
 * as its message.
 */
package com.zallenor.http.api;

public class RestAPIException extends Exception {

	protected ReturnCode returnCode;

	public RestAPIException(ReturnCode returnCode, Throwable cause) {
		this(returnCode, returnCode.getReason(), cause);
	}

	public RestAPIException(ReturnCode returnCode, String message, Throwable cause) {
		super(message, cause);
		this.returnCode = returnCode;
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}
}
