package com.brireria.utils.virusscan;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class ClamavImpl extends AbstractScannerImpl {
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
		// clean only when the summary line "Infected files: N" says 0
		LineNumberReader lnr = new LineNumberReader(new StringReader(output));
		try {
			String line = null;
			while ((line = lnr.readLine()) != null) {
				if (line.startsWith(INFECTED)) {
					int i = Integer.parseInt(line.substring(INFECTED.length()).trim());
					return (i == 0 ? ScanResult.CLEAN : ScanResult.DIRTY);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ScanResult.DIRTY;
	}

}
