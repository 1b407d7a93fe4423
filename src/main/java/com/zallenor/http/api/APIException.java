/*
 * Checked exception that carries a numeric API error code and an optional ReturnCode alongside the
 * usual message and cause. Constructors that take no code leave it at -999, and getMessage()
 * always prefixes the code, so new APIException(3, "bad") reports 'Error Code:3 message:bad'.
 */
package com.zallenor.http.api;

public class APIException extends Exception {

	public static final String KEY_APIEXCEPTION = "key.apiexception";
	
	/**
	 * APIServlet writes getErrorCode() into the status element of its error reply, and uses
	 * GENERAL_ERROR for failures that are not APIException.
	 */
	public static final int GENERAL_ERROR = 999;
	public static final int INVALID_LICENSE = 997;
	public static final int LICENSE_EXPIRED = 996;
	public static final int LICENSED_CAPACITY_EXCEEDED = 995;
	public static final int LICENSED_ACCOUNTS_EXCEEDED = 994;
	public static final int NOT_SYNCED_ASUSVIP_ID = 993;
	public static final int NOT_SYNCED_WEBSTORAGE_ID = 992;
	public static final int FAILED_TO_SEND_EMAIL = 991;

	public static final int IO_ERROR = 4901;
	public static final int NETWORK_ERROR = 4902;
	
	public static final int AUTHENTICATION_FAIL = 2;
	public static final int PAYLOAD_IS_NOT_VALIDATE = 3;
	public static final int AUTHORIZATION_FAIL = 5;
	public static final int INVALID_SERVICEID = 6;
	
	public static final int DATABASE_ERROR = 11;
	public static final int XMLCONTENT_ERROR = 12;
	public static final int ENCRYPTION_ERROR = 13;
	
	public static final int FILE_IO_ERROR=220;	
	public static final int ILLEGAL_ARGUMENT=225;	
	public static final int DUPLICATE_USER_ERROR = 234;
	public static final int ILLEGAL_STATE = 501;
	
	public static final int UNAUTHORIZE_REMOTEIP = 502;
	
	/**
	 * Stays -999 when no code is given, and can be changed after construction through
	 * setErrorCode.
	 */
	protected int errorCode = -999;
	protected ReturnCode returnCode;
	
	public APIException() {
		super();
	}

	public APIException(Throwable cause) {
		super(cause);
	}

	public APIException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public APIException(String message) {
		super(message);
	}
	
	public APIException( int errorCode ) {
		super();
		this.errorCode = errorCode;
	}

	public APIException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}
	
	public APIException(int errorCode, Throwable cause, ReturnCode returnCode) {
		super(cause);
		this.errorCode = errorCode;
		this.returnCode = returnCode;
	}
	
	public APIException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public APIException(int errorCode, String message, ReturnCode returnCode) {
		super(message);
		this.errorCode = errorCode;
		this.returnCode = returnCode;
	}
	
	public APIException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}
	
	public APIException(int errorCode, String message, Throwable cause, ReturnCode returnCode) {
		super(message, cause);
		this.errorCode = errorCode;
		this.returnCode = returnCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int code) {
		this.errorCode = code;
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(ReturnCode returnCode) {
		this.returnCode = returnCode;
	}

	@Override
	public String getMessage() {
		// With no message the superclass text is null, giving for example 'Error Code:-999
		// message:null'.
		return "Error Code:"+errorCode+" message:"+super.getMessage();
	}
}
