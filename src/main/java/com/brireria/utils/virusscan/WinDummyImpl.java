/*
 * Runs the executable with "/T" and the first path, prints the output, and reports DIRTY whatever
 * it says.
 */
package com.brireria.utils.virusscan;

public class WinDummyImpl extends AbstractScannerImpl {

	@Override
	public String[] getScanCommand(String execPath, String... args) {
		return new String[]{ execPath,"/T",args[0]};
	}

	@Override
	public ScanResult getScanResult(String result) {
		System.out.println("dummy result:"+result);
		return ScanResult.DIRTY;
	}

}
