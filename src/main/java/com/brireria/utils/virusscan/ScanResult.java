/*
 * Result of a scan: a clean flag plus properties. CLEAN and DIRTY are shared instances that each
 * hold an empty Properties.
 */
package com.brireria.utils.virusscan;

import java.util.Properties;

public class ScanResult {
	/**
	 * Each constant is a single shared object, so callers should not add properties to its
	 * Properties.
	 */
	public static final ScanResult CLEAN = new ScanResult(true, new Properties());
	public static final ScanResult DIRTY = new ScanResult(false, new Properties());

	private final boolean clean;
	private final Properties props;

	public ScanResult(boolean clean, Properties props) {
		this.clean = clean;
		this.props = props;
	}

	public boolean isClean() {
		return clean;
	}

	@Override
	public String toString() {
		return "ScanResult [clean=" + clean + ", props=" + props + "]";
	}
}
