/*
 * Runs an external virus scanner on one file and reads its merged output line by line. The file
 * counts as infected when a line contains "files containing viruses." and a positive integer
 * appears among the words before that phrase.
 */
package com.zallenor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class VirusDefend {
	private static Logger log = Logger.getLogger(VirusDefend.class);

	public static boolean virusScan(String scanFile, String pathVirusProgram) throws IOException {
		boolean infected = false;
		log.trace("start scan file:" + scanFile);
		// Each argument is passed to the process separately, so a file path containing spaces
		// stays one argument.
		String[] cmd = new String[] { pathVirusProgram, "/nbpm", "/nc", "/nz", scanFile };

		log.trace(Arrays.toString(cmd));

		// the error output joins the output, so a full error pipe cannot stall the scanner
		Process ps = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				log.trace(line);
				int pos = line.indexOf("files containing viruses.");
				// pos > 0 requires some text before the phrase; for "Found 2 files containing
				// viruses." the tokens are "Found" and "2", and 2 sets infected.
				if (pos > 0) {
					String[] tmp = line.substring(0, pos).trim().split(" ");
					for (int i = 0; i < tmp.length; i++) {
						int virusFound = 0;
						try {
							virusFound = Integer.valueOf(tmp[i]);
							if (virusFound > 0) {
								infected = true;
								// This only leaves the token loop; the rest of the output is still
								// read and logged.
								break;
							}
						} catch (NumberFormatException e) {
							// non-numeric token, skip it
						}
					}

				}
			}
		} finally {
			// Runs even when reading fails, so the stream is closed and the process destroyed on
			// every path.
			reader.close();
			ps.destroy();
		}
		log.trace("finish scan file:" + scanFile + " infected:" + infected);
		return infected;
	}
}
