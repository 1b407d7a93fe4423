package com.brireria.utils.virusscan;

/**
 * Each scanner supplies its own command line and output parsing. checkScanner lets callers look
 * for the scanner before running it.
 */
public interface ScannerImpl {
	/**
	 * The command line that scans the files given in args.
	 */
	public String[] getScanCommand(String execPath, String... args);

	/**
	 * Reads the scanner's standard output.
	 */
	public ScanResult getScanResult(String output);

	/**
	 * Whether the scanner is found on the given path.
	 */
	public boolean checkScanner(String path);
}
