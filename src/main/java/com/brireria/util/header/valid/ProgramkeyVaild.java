/*
 * Chain link that authenticates a request by its Authorization header. The sid must be in the
 * manager cache and in map_Sid_Data with status 0. The header's signature must also equal the one
 * SGAlgorithm computes from the header's signature_method, nonce and timestamp together with the
 * sid's program key. Each failed check throws APIException, and the next link runs only after all
 * checks pass.
 */
package com.brireria.util.header.valid;

import com.brireria.utils.crypto.SGAlgorithm;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.util.Map;

public class ProgramkeyVaild implements ValidChain {

	private String sid;
	private String auth;
	private ValidChain nextChain;
	private Map<Integer, SIDInfoModel> map_Sid_Data;

	public ProgramkeyVaild(String sid, Map<Integer, SIDInfoModel> map_Sid_Data, String auth) {
		this.sid = sid;
		this.auth = auth;
		this.map_Sid_Data = map_Sid_Data;
	}

	public void handle() throws APIException {
		// A null sid skips this check and every later link too, because handle returns before it
		// reaches nextChain.
		if (sid == null) {
			return;
		}
		
		if (map_Sid_Data == null || map_Sid_Data.isEmpty()) {
			throw new APIException(APIException.AUTHORIZATION_FAIL, "Sid Data is empty.");
		}
		
		if (auth == null || auth.length() == 0) {
			throw new APIException(APIException.AUTHORIZATION_FAIL, "Authroization is empty.");
		}
		
		if (!ManagerValidCache.getInstance().getData().containsKey(sid)) {
			throw new APIException(APIException.AUTHORIZATION_FAIL, "The SID[" + sid	+ "] does not allow in the list.");
		}

		validAuthSignature(sid, auth);
		
		if (nextChain != null) {
			nextChain.handle();
		}

	}

	/**
	 * Valid signature. 
	 * 
	 * @param sid sid vaule.
	 * @param auth  Authorization.
	 * @throws APIException If the Authorization is invalid or the signature does not match.
	 */
	private void validAuthSignature(String sid, String auth) throws APIException {
		
		// A null map from readAuth is rejected; otherwise its signature_method, nonce and
		// timestamp entries feed the recomputed signature, which is compared with its signature
		// entry.
		Map<String,String> map = HeaderUtil.readAuth(auth);
		if (map == null) {
			throw new APIException(APIException.AUTHORIZATION_FAIL, "The Authorization is invalid.");
		}
		String progkey = readProgramKey(sid);
		String signature = SGAlgorithm.catchSigntureKey(
				map.get("signature_method"),
				map.get("nonce"),
				map.get("timestamp"), progkey);

		if (!map.get("signature").equals(signature)) {
			throw new APIException(APIException.AUTHORIZATION_FAIL, "The signature is invalid.");
		}
	}

	/***
	 * Get programkey.
	 * 
	 * @param sid sid value.
	 * @return progkey progkey
	 * @throws APIException if progkey is invalid it will throw exception.
	 */
	private String readProgramKey(String sid) throws APIException {
		// The sid must be numeric, since Integer.parseInt throws NumberFormatException otherwise;
		// a sid missing from map_Sid_Data leaves progkey empty, and it is rejected below.
		Integer _sid = Integer.parseInt(sid);
		String progkey = "";
		
		if (map_Sid_Data.containsKey(_sid)) {
			if (map_Sid_Data.get(_sid).getStatus() != 0) {
				throw new APIException(APIException.AUTHORIZATION_FAIL, "SID State is not allow 0.");
			}
			progkey = map_Sid_Data.get(_sid).getProgramKey();
		}
		
		if (progkey == null || "".equals(progkey)) {
				ThreadLocalLogger.getInstance().error("The progkey is invalid");
				throw new APIException(APIException.AUTHORIZATION_FAIL, "The progkey is invalid.");
		}
		return progkey;
	}

	public void setNext(ValidChain nextChain) {
		this.nextChain = nextChain;
	}

}
