/*
 * Produces and checks HMAC signatures for an Authorization header. A program key arrives
 * Base64-encoded and AES-encrypted and is decrypted with a cipher built once at class load from a
 * configured key. The decrypted key then signs the URL-encoded string
 * "nonce=...&signature_method=...&timestamp=...". calculatorAuthorizationHeaderValue wraps the
 * signature into a quoted header value. catchSigntureKey validates the header fields, rebuilds the
 * same base string and returns the URL-encoded Base64 signature.
 */
package com.brireria.utils.crypto;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.ConfigUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SGAlgorithm {
	private static final String ENCRYPTED_METHOD = "HMAC-SHA1";
	/**
	 * If creation fails at class load, the exception is only printed and the field stays null, so
	 * every decrypting call then fails.
	 */
	private static AESCipher cipher;

	static {
		try {
			// When the property is unset, a built-in default string is used; its bytes in the
			// platform charset form the AES key.
			cipher = AESCipher.getInstance(ConfigUtils.getSystemProperties().getString("com.brireria.progkey.aeskey", "AES_KEY_16_BYTES").getBytes());
		} catch (CryptoException e) {
			e.printStackTrace();
		}
	}

	private SGAlgorithm(){};
	public static String calculatorAuthorizationHeaderValue(String encryptedPprogkey, String nonce, long timestamp) throws IOException, GeneralSecurityException, CryptoException {
		// Base64 decoding followed by decryption recovers the raw key bytes, which go to the
		// byte[] overload with the default HMAC-SHA1.
		byte[] data = cipher.decrypt(Base64.decode(encryptedPprogkey));
		return calculatorAuthorizationHeaderValue(data, ENCRYPTED_METHOD, nonce, timestamp);
	}
	
	public static String calculatorAuthorizationHeaderValue(String encryptedPprogkey, String macAlgorithm, String nonce, long timestamp) throws IOException, GeneralSecurityException, CryptoException{
		byte[] data = cipher.decrypt(Base64.decode(encryptedPprogkey));
		return calculatorAuthorizationHeaderValue(data, macAlgorithm, nonce, timestamp);
	}
	
	/**
	 * 直接使用已解密的 progKey，省去解密步驟。
	 * @param progKey 已解密的 progKey
	 * @param nonce
	 * @param timestamp
	 * @return Authorization 標頭值
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static String calculatorAuthorizationHeaderValue(byte[] progKey, String nonce, long timestamp) throws IOException, GeneralSecurityException{
		return calculatorAuthorizationHeaderValue(progKey, ENCRYPTED_METHOD, nonce, timestamp);
	}
	
	public static String calculatorAuthorizationHeaderValue(byte[] progKey, String macAlgorithm, String nonce, long timestamp) throws IOException, GeneralSecurityException{
		StringBuilder sb = new StringBuilder();
		sb.append("nonce=").append(nonce);
		sb.append("&signature_method=").append(macAlgorithm);
		sb.append("&timestamp=").append(timestamp);
		
		// "HMAC-SHA1" becomes "HMACSHA1", which Mac.getInstance accepts because JCA algorithm
		// names are case-insensitive; the dashed name still goes into the signed string.
		String algorithm = macAlgorithm.replaceAll("-", "");
		String rawsig = sb.toString();
		Mac m = Mac.getInstance(algorithm);
		m.init(new SecretKeySpec(progKey, algorithm));
		// The whole base string is URL-encoded before hashing, so "=" and "&" are signed as "%3D"
		// and "%26"; catchSigntureKey encodes it the same way.
		byte[] mac = m.doFinal(URLEncoder.encode(rawsig, "UTF-8").getBytes("UTF-8"));
		// Base64 output can contain "+", "/" and "=", and URL encoding turns these into percent
		// escapes.
		String sig = URLEncoder.encode(Base64.encodeToString(mac), "UTF-8");
		
		// The buffer is reused for the header; e.g. nonce "n1" and timestamp 1 give
		// nonce="n1",signature_method="HMAC-SHA1",timestamp="1",signature="...".
		sb.delete(0, sb.length());
		sb.append("nonce=\"").append(nonce);
		sb.append("\",signature_method=\"").append(macAlgorithm);
		sb.append("\",timestamp=\"").append(timestamp);
		sb.append("\",signature=\"").append(sig);
		sb.append("\"");
		
		return sb.toString();
	}
	
	
	public static String catchSigntureKey(String signature_method, String nonce, String timestamp, String progkey) throws APIException{
		// Only the exact HMAC-SHA1 name passes; a null signature_method throws
		// NullPointerException rather than APIException.
		if(!signature_method.equals(ENCRYPTED_METHOD))
			throw new APIException(APIException.AUTHORIZATION_FAIL, "signature_method is wrong.");
		if(timestamp == null || timestamp.length() == 0)
			throw new APIException(APIException.AUTHORIZATION_FAIL, "timestamp is empty.");
		if(nonce == null || nonce.length() == 0)
			throw new APIException(APIException.AUTHORIZATION_FAIL, "nonce is empty.");
		
		// The timestamp is appended as the given text, so its digits must match the signer's
		// exactly to rebuild the same base string.
		String SignatureBaseString = 
				StringUtils.strcat("nonce=", nonce,
								"&signature_method=", signature_method,
								"&timestamp=", timestamp);
		try {
    		byte[] data=URLEncoder.encode(SignatureBaseString,"UTF-8").getBytes("UTF-8");
    		byte[] key = cipher.decrypt(Base64.decode(progkey));
    		return URLEncoder.encode(getHmacSha1(data, key), "UTF-8");
		} catch (Exception e) {
				throw new APIException(APIException.GENERAL_ERROR, "check sid and progkey fail: " + e.getMessage(), e);
		}
	}
	
	
	
	
	public static String getHmacSha1(byte[] data, byte[] key) {    
	    SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");   
	    Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
		    byte[] rawHmac = mac.doFinal(data);
		    return Base64.encodeToString(rawHmac);
		} catch (NoSuchAlgorithmException e) {
			// Checked JCA exceptions are rethrown unchecked, so callers of this method declare
			// nothing.
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}	
}
