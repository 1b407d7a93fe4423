/*
 * Builds a scanner command that passes the target as a "/scan=" option and judges the output by
 * the count on its "Found infections" line.
 */
package com.brireria.utils.virusscan;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class AVGImpl extends AbstractScannerImpl {
	public AVGImpl(){}
	@Override
	public String[] getScanCommand(String execPath, String... args) {
		// Only the first path is scanned; any further arguments are ignored.
		return new String[]{execPath,"/scan="+args[0]};
	}
	
	@Override
	public ScanResult getScanResult(String output) {
		// the infection count is the last word of the "Found infections" line
		LineNumberReader lnr = new LineNumberReader(new StringReader(output));
		try {
			String line = null;
			while ((line = lnr.readLine())!=null) {
				if (line.contains("Found infections")) {
					String[] strs = line.split(" ");
					// "Found infections: 2" splits to a last word "2", giving DIRTY; "0" gives
					// CLEAN.
					int i = Integer.parseInt(strs[strs.length-1]);
					return (i>0 ? ScanResult.DIRTY : ScanResult.CLEAN);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing line or an unparsable count is treated as infected.
		return ScanResult.DIRTY;
	}

}
