/*
 * Runs an external scanner program on a file and turns its output into a ScanResult, leaving the
 * command line and output parsing to a ScannerImpl. getInstance maps a case-insensitive scanner
 * name to an implementation class, checks the executable path, and caches one instance per name.
 * scan(path) starts the process and reads its standard output. scan(path, timeout) runs the same
 * work on a shared cached thread pool and cancels it when time runs out. The shutdown hook and
 * main both shut that pool down.
 */
package com.brireria.utils.virusscan;

import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VirusScanner {
	
	/**
	 * Keyed by lowercased name; the first cmdPath given for a name is kept, and later calls with
	 * another path get the cached instance.
	 */
	private final static Map<String,VirusScanner> _instances = new HashMap<String, VirusScanner>();
	private final static ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Lowercased scanner name to implementation class name, loaded by reflection in getInstance.
	 */
	private static final Map<String, String> impls = new HashMap<String, String>();
	
	private ScannerImpl impl;
	private String cmdPath;

	
	/**
	 * Default executable per scanner name, used only by main when no path argument is given.
	 */
	private static final Map<String, String> execMap;
	
	static {
		// Shuts the pool down at JVM exit, so no further scans are accepted.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				shutdownThreadPool();
			}
		}));
		impls.put("Privacy".toLowerCase(), "com.brireria.utils.virusscan.PrivacyScanImpl");
		impls.put("Avira".toLowerCase(), "com.brireria.utils.virusscan.AviraImpl");
		impls.put("AVG".toLowerCase(), "com.brireria.utils.virusscan.AVGImpl");
		impls.put("TrendMicro".toLowerCase(), "com.brireria.utils.virusscan.TrendMicroImpl");
		impls.put("ClamAV".toLowerCase(), "com.brireria.utils.virusscan.ClamavImpl");
		impls.put("Dummy".toLowerCase(), "com.brireria.utils.virusscan.DummyImpl");
		impls.put("WinDummy".toLowerCase(), "com.brireria.utils.virusscan.WinDummyImpl");
		
		execMap = new HashMap<String, String>();
		
		execMap.put("TrendMicro".toLowerCase(), "\"c:\\ecareme\\scanner\\vscantm.bin\"");
		execMap.put("AVG".toLowerCase(), "\"C:\\Program Files (x86)\\AVG\\AVG2012\\avgscana.exe\"");
		execMap.put("avira".toLowerCase(), "\"C:\\Program Files (x86)\\Avira\\AntiVir Server\\scancl.exe\"");
		execMap.put("clamav".toLowerCase(), "/Volumes/Spam/devel/clamav/bin/clamscan");
		execMap.put("privacy".toLowerCase(), "\"C:\\privacy\\Peace\\PeaceCaller.exe\" \"C:\\privacy\\Peace\"");
		execMap.put("dummy".toLowerCase(), "/bin/ls");
		execMap.put("windummy".toLowerCase(), "C:\\Windows\\System32\\where.exe");

	}
	
	public static VirusScanner getInstance(String scanner,String cmdPath) {
		VirusScanner instance = _instances.get(scanner.toLowerCase());
		if (instance==null) {
			try {
				// An unknown name yields a null class name, so Class.forName fails and the catch
				// below reports it. A failed path check is also rewrapped there.
				String classname = impls.get(scanner.toLowerCase());
				Class clazz = Class.forName(classname); 
				ScannerImpl s = (ScannerImpl) clazz.newInstance();
				if (!s.checkScanner(cmdPath)) {
					throw new IllegalArgumentException("Virus scanner not found on the given path:"+cmdPath);
				}
				instance = new VirusScanner(s, cmdPath);
				_instances.put(scanner.toLowerCase(), instance);
			} catch (Exception e) {
				throw new IllegalArgumentException("No virus scanner found for name:"+scanner,e);
			}
		}
		return instance;
	}
	
	public static void shutdownThreadPool() {
		pool.shutdown();
	}
	
	private VirusScanner(ScannerImpl scanner,String cmdPath) {
		this.impl = scanner;
		this.cmdPath = cmdPath;
	}
	
	public String getImpl() {
		return impl.getClass().getName();
	}
	
	public String getCmdPath() {
		return cmdPath;
	}
	
	public ScanResult scan(String path,long timeout) throws InterruptedException, ExecutionException, TimeoutException {
		VirusScanTask task = new VirusScanTask(this, path);
		FutureTask<ScanResult> ft = new FutureTask<ScanResult>(task);
		pool.execute(ft);
		try {
			// The timeout is in milliseconds; failures inside the scan surface as
			// ExecutionException.
			return ft.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// Cancelling with interruption wakes the blocked read in the worker thread, which ends
			// the process.
			ft.cancel(true);
			throw e;
		}
	}
	
	public ScanResult scan(String path) throws IOException {
		ThreadLocalLogger log = ThreadLocalLogger.getInstance();
		
		String[] execCmd = impl.getScanCommand(cmdPath, path);
		log.trace("exe:"+Arrays.toString(execCmd));
		ProcessBuilder pb = new ProcessBuilder(execCmd);
		// Error output goes to this JVM's stderr, so only standard output reaches getScanResult.
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		try {
			final Process proc = pb.start();
			// a cancelled scan interrupts the read: the channel then closes the stream, which ends the scanner
			InputStream out = Channels.newInputStream(Channels.newChannel(new FilterInputStream(proc.getInputStream()) {
				@Override
				public void close() {
					proc.destroy();
				}
			}));
				
			try {
				// Reads standard output to its end before parsing, so the result is only judged
				// once the process stops writing.
				String result = new String(ByteUtils.readBytesAndCLose(out),"utf-8");
				log.trace("result:"+result);
				return impl.getScanResult(result);
			} finally {
				// The process is destroyed even when parsing throws.
				proc.destroy();
			}
		} catch (Exception e) {
			// Every failure, including a process that cannot start, is wrapped as IOException.
			throw new IOException(e);
		}
	}
	
	/**
	 * Optional arguments are the scanner name, the file to scan and the executable path, with
	 * built-in defaults for each.
	 */
	public static void main(String... args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.ALL);
        System.out.println("args:"+Arrays.toString(args));
        
        final String impl = (args.length>0? args[0] : "clamav");
        final String path = (args.length>1? args[1] : "/Volumes/Spam/Downloads/eicar.com.txt");
        String exec = (args.length>2? args[2]: execMap.get(impl.toLowerCase()));

		VirusScanner vs = getInstance(impl, exec);
		doScan(vs, path);
		shutdownThreadPool();
    }
	
	/**
	 * Times one scan without a timeout and writes the result text to result.txt in the working
	 * directory; errors are only printed.
	 */
	private static void doScan(VirusScanner vs,String path) {
		try {
			long start = System.currentTimeMillis();
			ScanResult ret = vs.scan(path);
			long used = System.currentTimeMillis() - start;
			System.out.println("ret:"+ret+" used(ms):"+used);
			FileOutputStream out = new FileOutputStream("result.txt");
			out.write(ret.toString().getBytes("UTF-8"));
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Adapts scan(path) to a Callable so it can run on the pool.
	 */
	private static class VirusScanTask implements Callable<ScanResult> {
		private VirusScanner scanner;
		private String path;
		private VirusScanTask(VirusScanner scanner, String path) {
			this.scanner = scanner;
			this.path = path;
		}
		@Override
		public ScanResult call() throws Exception {
			return scanner.scan(path);
		}
	}
}
