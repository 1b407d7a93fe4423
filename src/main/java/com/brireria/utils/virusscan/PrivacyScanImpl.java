package com.brireria.utils.virusscan;

import java.io.File;
import java.util.Properties;

public class PrivacyScanImpl extends AbstractScannerImpl{

	@Override
	public String[] getScanCommand(String execPath, String... args) {
		// execPath holds both the command and its configuration, and both are passed to the
		// scanner.
		String[] strs = spilt(execPath);
		return new String[]{strs[0],strs[1],args[0]};
	}

	@Override
	public ScanResult getScanResult(String output) {
		// the text before each '%' is read as a score; any score above zero marks the result as not clean
		Properties props = new Properties();
		
		boolean clean = true;
		StringBuilder sb = new StringBuilder();
		for (char c : output.toCharArray()) {
			if (c=='%') {
				String percent = sb.toString();
				// Text before a '%' that is not a number throws NumberFormatException.
				float f = Float.parseFloat(percent);
				if (f>0f) {
					props.setProperty("percent", percent);
					clean = false;
				}
				// Restarts collection after each '%'. Whatever follows the last '%' is kept as
				// "content".
				sb.delete(0, sb.length());
			} else if (c>0) {
				sb.append(c);
			}
		}
		props.setProperty("content", sb.toString());
		return new ScanResult(clean,props);
	}
	
	@Override
	public boolean checkScanner(String path) {
		String[] strs = spilt(path);
		return new File(strs[0]).exists();
	}
	
	/**
	 * Splits a path of the form "cmd" "conf" into the command and its configuration.
	 */
	private static String[] spilt(String execPath) {
		int idx = execPath.indexOf('"');
		if (idx==0) {
			idx = execPath.indexOf('"', idx+1);
			// Example: "a.exe" "b" gives cmd a.exe and conf b. conf skips the closing quote, the
			// space and the opening quote, and drops the final quote.
			String cmd = execPath.substring(1, idx);
			String conf = execPath.substring(idx+3,execPath.length()-1);
			return new String[]{cmd,conf};
		} else {
			throw new IllegalArgumentException("no quote found on path:"+execPath);
		}
	}

}
