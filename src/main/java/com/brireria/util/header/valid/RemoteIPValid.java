/*
 * Chain link that rejects a request unless its remote IP, converted to a long, is in the trust
 * list gathered from all managers and its sid is a configured manager. If both checks pass, it
 * calls the next link when one is set.
 */
package com.brireria.util.header.valid;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.TransUtils;

/**
 * RemoteIP validation
 * 
 */
public class RemoteIPValid implements ValidChain {
	private String remoteIP;
	private String sid;
	private ValidChain nextChain;

	public RemoteIPValid(String sid, String remoteIP) {
		this.sid = sid;
		this.remoteIP = remoteIP;
	}

	public void handle() throws APIException {
		if (remoteIP == null || remoteIP.equals("")) {
			throw new APIException(APIException.ILLEGAL_ARGUMENT, "IP is empty.");
		}

		long remoip = TransUtils.Ip2long(remoteIP);

		// Untrusted addresses are rejected
		if (!IPValidUtil.isTrustIP(ManagerValidCache.getInstance().getIpaddress(), remoip)) {
			throw new APIException(APIException.AUTHORIZATION_FAIL, "The IP[" + remoteIP + "] does not allow in the list.");
		}
		
		if (sid == null || sid.length() == 0) {
			throw new APIException(APIException.ILLEGAL_ARGUMENT, "Sid is empty.");
		}
		
		if (!ManagerValidCache.getInstance().getData().containsKey(sid)) {
			throw new APIException(APIException.AUTHORIZATION_FAIL, "The SID["
					+ sid + "] does not allow in the list.");
		}

		if (nextChain != null) {
			nextChain.handle();
		}

	}

	public void setNext(ValidChain nextChain) {
		this.nextChain = nextChain;
	}
}
