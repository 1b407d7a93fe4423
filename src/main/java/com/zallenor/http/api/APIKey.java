package com.zallenor.http.api;

import com.brireria.utils.ACFileUtils;
import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.MD5;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class APIKey {

	/**
	 * Holds the MD5 result of the file contents, not the raw file bytes, so verify() expects those
	 * digest bytes.
	 */
	private byte[] bytes;

	/**
	 * Loads the key from the given file, after checking that the file is
	 * exclusively owned by <code>exclusiveOwner</code> (unless disabled by system property).
	 */
	public static APIKey load(String filepath, String exclusiveOwner) throws IOException {
		// verify file exclusive owner
		if( StringUtils.toBoolean(System.getProperty(APIKey.class.getName()+".checkExclusiveOwner"),true) ) {
			// The check is on unless the system property "<this class name>.checkExclusiveOwner"
			// parses as false.
			String fileowner = ACFileUtils.getFileExclusiveOwner(filepath);
			if( !fileowner.equals(exclusiveOwner) ) {
				throw new SecurityException(StringUtils.strcat(filepath," isExclusiveOwner check failed for username:",exclusiveOwner," fileowner:",fileowner));
			}
		}
		return new APIKey(ByteUtils.readBytes(filepath));
	}
	
	protected APIKey(byte[] bytes) {
		this.bytes = MD5.getMD5(bytes).getBytes();
	}
	
	public boolean verify(byte[] encryptedBytes) {
		return Arrays.equals(bytes, encryptedBytes);
	}
	
	public byte[] getKeyBytes() {
		// Returns a copy so callers cannot change the stored key.
		return Arrays.copyOf(bytes,bytes.length);
	}
	
	@Override
	public String toString() {
		return new String(getKeyBytes(),Charset.forName("utf-8"));
	}
}
