/*
 * Command-line scanner support: the command is the executable followed by the file arguments, and
 * the summary text of the run is reduced to CLEAN or DIRTY.
 */
package com.brireria.utils.virusscan;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class ClamavImpl extends AbstractScannerImpl {
	private static final String SCANNED = "Scanned files:";
	private static final String INFECTED = "Infected files:";

	/**
	 * run: <execPath> <file1> <file2> ...
	 */
	@Override
	public String[] getScanCommand(String execPath, String... args) {
		String[] cmd = new String[args.length + 1];
		cmd[0] = execPath;
		System.arraycopy(args, 0, cmd, 1, args.length);
		return cmd;
	}

	@Override
	public ScanResult getScanResult(String output) {
		// clean only when the summary says "Scanned files: N" above 0, then "Infected files: N" 0
		LineNumberReader lnr = new LineNumberReader(new StringReader(output));
		try {
			String line = null;
			int scanned = 0;
			// The first Infected line decides the result. A Scanned line only counts if it appears
			// before that line.
			while ((line = lnr.readLine()) != null) {
				if (line.startsWith(SCANNED)) {
					// For example, "Scanned files: 3" sets scanned to 3.
					scanned = Integer.parseInt(line.substring(SCANNED.length()).trim());
				}
				if (line.startsWith(INFECTED)) {
					int i = Integer.parseInt(line.substring(INFECTED.length()).trim());
					return (scanned > 0 && i == 0 ? ScanResult.CLEAN : ScanResult.DIRTY);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Output without an Infected line, an unparsable count, or a read error all fall through
		// to DIRTY.
		return ScanResult.DIRTY;
	}

}
