/*
 * Runs the executable with "-al" followed by every given path, prints the output, and reports
 * DIRTY whatever it says.
 */
package com.brireria.utils.virusscan;

public class DummyImpl extends AbstractScannerImpl {

	/**
	 * run: <execPath> -al <file1> <file2> ...
	 */
	public String[] getScanCommand(String execPath, String... args) {
		String[] cmd = new String[args.length+2];
		cmd[0] = execPath;
		cmd[1] = "-al";
		// For paths a and b the command is {execPath, "-al", a, b}.
		System.arraycopy(args, 0, cmd, 2, args.length);
		return cmd;
	}

	/**
	 * always returns DIRTY
	 */
	public ScanResult getScanResult(String result) {
		System.out.println("dummy result:"+result);
		return ScanResult.DIRTY;
	}

}
