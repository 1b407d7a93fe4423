/*
 * Base scanner whose scanner check only tests that the given path exists on disk.
 */
package com.brireria.utils.virusscan;

import java.io.File;

public abstract class AbstractScannerImpl implements ScannerImpl {

	public boolean checkScanner(String path) {
		return new File(path).exists();
	}
}
