/*
 * Tests VirusScanner.getInstance, which maps an engine name and executable path to an
 * implementation. Scans are run through small shell scripts posing as the scanner, including one
 * that outlives the timeout and must be killed. The per-engine getScanResult parsers are then fed
 * sample outputs directly. The scripts and /proc checks assume a Unix-like system with /bin/sh.
 */
package com.brireria.utils.virusscan;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VirusScannerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testDummyScan() throws Exception {
		File file = tmp.newFile("a.txt");
		// "Dummy" selects DummyImpl, whose name getImpl reports.
		VirusScanner vs = VirusScanner.getInstance("Dummy", "/bin/ls");
		assertEquals(DummyImpl.class.getName(), vs.getImpl());
		// DummyImpl reports the file as not clean; the second argument is a timeout in
		// milliseconds.
		assertFalse(vs.scan(file.getPath(), 5000).isClean());
		// A known engine with a missing executable and an unknown engine name both give
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> VirusScanner.getInstance("AVG", file.getPath() + ".none"));
		assertThrows(IllegalArgumentException.class, () -> VirusScanner.getInstance("none", "/bin/ls"));
	}

	@Test
	public void testClamavScript() throws Exception {
		File file = tmp.newFile("b.txt");
		File script = tmp.newFile("clamscan");
		// The fake clamscan prints an OK line and a summary whose infected count is the scanned
		// file's own content, so "0" scans clean and "1" does not.
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$1: OK\"\necho\necho \"Scanned files: 1\"\necho \"Infected files: $(cat \"$1\")\"\n").getBytes("UTF-8"));
		script.setExecutable(true);
		VirusScanner vs = VirusScanner.getInstance("ClamAV", script.getPath());
		Files.write(file.toPath(), "0".getBytes("UTF-8"));
		assertTrue(vs.scan(file.getPath()).isClean());
		Files.write(file.toPath(), "1".getBytes("UTF-8"));
		assertFalse(vs.scan(file.getPath(), 5000).isClean());
	}

	@Test
	public void testTimeoutEndsTheScanner() throws Exception {
		File pid = tmp.newFile("pid");
		File script = tmp.newFile("sleeper");
		// exec replaces the shell with sleep, so the pid written is that of the process that must
		// be ended.
		Files.write(script.toPath(), ("#!/bin/sh\necho $$ > " + pid + "\nexec sleep 5\n").getBytes("UTF-8"));
		script.setExecutable(true);
		VirusScanner vs = VirusScanner.getInstance("WinDummy", script.getPath());
		assertThrows(TimeoutException.class, () -> vs.scan(pid.getPath(), 500));
		// The process is waited for at most 20 × 100 ms = 2 s, less than the 5 s sleep, so its
		// disappearance shows the scanner ended it after the timeout.
		File proc = new File("/proc/" + new String(Files.readAllBytes(pid.toPath()), "UTF-8").trim());
		for (int i = 0; i < 20 && proc.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(proc.exists());
	}

	@Test
	public void testScanResults() {
		ClamavImpl clam = new ClamavImpl();
		String summary = "\n----------- SCAN SUMMARY -----------\nKnown viruses: 1\nScanned directories: 0\nScanned files: ";
		assertTrue(clam.getScanResult("/x: OK\n" + summary + "1\nInfected files: 0\nData scanned: 0.00 MB\n").isClean());
		assertFalse(clam.getScanResult("/x: x.UNOFFICIAL FOUND\n" + summary + "1\nInfected files: 1\n").isClean());
		// a missing file, or no signature database: nothing scanned
		assertFalse(clam.getScanResult(summary + "0\nInfected files: 0\n").isClean());
		assertFalse(clam.getScanResult("ERROR: Can't access file /x\n").isClean());
		AVGImpl avg = new AVGImpl();
		assertTrue(avg.getScanResult("Files scanned : 1\nFound infections : 0\n").isClean());
		assertFalse(avg.getScanResult("Found infections : 2\n").isClean());
		PrivacyScanImpl privacy = new PrivacyScanImpl();
		// "0%" reads as clean, while a second figure such as "12.5%" makes the result not clean.
		assertTrue(privacy.getScanResult("0%").isClean());
		assertFalse(privacy.getScanResult("0%12.5%").isClean());
		assertFalse(new DummyImpl().getScanResult("a.txt").isClean());
		assertFalse(new WinDummyImpl().getScanResult("C:\\a.txt").isClean());
	}
}
