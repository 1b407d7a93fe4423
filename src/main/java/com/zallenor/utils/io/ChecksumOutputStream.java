package com.zallenor.utils.io;

import java.io.OutputStream;

/**
 * An OutputStream that gives the digest of what was written, once closed.
 */
public abstract class ChecksumOutputStream extends OutputStream {

	public abstract String getMessageDigest();
}
