/*
 * One link in a validation chain that checks the requested package id is allowed for the sid. It
 * checks either a list of account ids or a single account. If every check passes, it calls the
 * next link when one is set. Any failure throws APIException, and the rest of the chain does not
 * run.
 */
package com.brireria.util.header.valid;

import com.zallenor.http.api.APIException;

import java.util.ArrayList;

/**
 * Package Id validation
 * 
 */
public class PackageIdValid implements ValidChain {

	private String sid;
	private ValidChain nextChain;
	private Integer packageId;
	private ArrayList<String> accounts;
	private Long account;

	public PackageIdValid(String sid, Integer packageId, ArrayList<String> accounts) {
		this.accounts = accounts;
		this.sid = sid;
		this.packageId = packageId;
	}

	public PackageIdValid(String sid, Integer packageId, Long account) {
		this.account = account;
		this.sid = sid;
		this.packageId = packageId;
	}

	public void handle() throws APIException {
		if (packageId == null || packageId.equals("")) {
			throw new APIException(APIException.ILLEGAL_ARGUMENT, "Package Id is empty.");
		}
		
		//If accounts is set, check each of them.
		if (accounts!=null){
			for(String account : accounts){
				// Each account string is parsed with Long.valueOf, so a non-numeric entry throws
				// NumberFormatException before its check.
				checkPackageId(sid, packageId, Long.valueOf(account));
			}
		}else{
			// An account of -1 is rejected in the same way as a missing user id.
			if ((this.account == null) || (this.account.longValue() == -1)) {
				throw new APIException(APIException.AUTHENTICATION_FAIL, "The user Id is not exist.");
			}
			checkPackageId(sid, packageId, this.account.longValue());
		}
		
		if (nextChain != null) {
			nextChain.handle();
		}
	}

	/***
	 * Check package
	 * 
	 * @param sid sid value
	 * @param packageId package Id
	 * @param account account Id.
	 * @throws APIException if the package Id is not allowed for the SID
	 */
	private void checkPackageId(String sid, Integer packageId,
			long account) throws APIException {

		// A sid that is not in the cache passes unchecked; a known sid needs the id, as a string,
		// in its package list, so 12 must appear as "12".
		if (ManagerValidCache.getInstance().getData().containsKey(sid)) {
			MangerValidModel model = ManagerValidCache.getInstance().getData().get(String.valueOf(sid));
			if (!model.getPackageId().contains(String.valueOf(packageId))) {
				throw new APIException(APIException.AUTHORIZATION_FAIL, "The package ID [" + packageId
						+ "] does not allow the range of SID[" + sid + "].");
			}
		}
	}

	public void setNext(ValidChain nextChain) {
		this.nextChain = nextChain;
	}

}
