/*
 * Groups static file-system helpers around a temp directory taken from the JVM's java.io.tmpdir
 * property, which is created when the class loads if it is absent. Path normalization rewrites
 * mixed slashes into the platform separator and adjusts the leading and trailing separator by OS.
 * Owner lookup runs an external command (cacls.exe on Windows, ls -o on Unix-like systems) through
 * runCmd, which waits for the process and returns its stdout only on exit code 0. isExclusiveOwner
 * compares that result with a given name.
 */
package com.brireria.utils;

import com.zallenor.utils.ByteUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class ACFileUtils {
	/**
	 * Public and non-final, so callers can repoint it; createTempFile reads it on every call.
	 */
	public static File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));
	static {
		// A throw here surfaces as an ExceptionInInitializerError, and the class stays unusable
		// for the rest of the JVM run.
		if (!TMP_DIR.exists() && !TMP_DIR.mkdirs()) {
			throw new RuntimeException("ACFileUtils:unable to create tmpdir:"+TMP_DIR.getAbsolutePath());
		}
	}
	
	public static void ensureDirectory( String path ) throws FileNotFoundException {
		ensureDirectory(new File(path));
	}

	public static void ensureDirectory( File dir ) throws FileNotFoundException {
		// An existing path passes even when it is a plain file rather than a directory.
		if (!dir.exists() && !dir.mkdirs())
			throw new FileNotFoundException("path not exists and fail to mkdirs. path:"+dir);
	}
	
	public static File createTempFile( String prefix, String suffix ) throws IOException {
		return File.createTempFile(prefix, suffix, TMP_DIR);
	}
	
	public static boolean deleteFile(File file) {
		if (file != null) {
			// Directories and missing paths return false without touching anything.
			if (file.exists() && file.isFile()) {
				return file.delete();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 清除字串中的重複分隔符號，結尾不加上 {@link File#separator}。
	 */
	public static String normalizeAbsolutePathNoEndSeparator( String path ) {
		return normalizePath(path, true, false);
	}
	
	public static String normalizeAbsolutePath( String path, boolean endSeparator ) {
		return normalizePath(path, true, endSeparator);
	} 

	/**
	 * 清除字串中的重複分隔符號,在 Windows 系統字串不會以 {@link File#separatorChar} 開頭,
	 * 但在 Unix like 系統則會自動加上 {@link File#separatorChar} 。 
	 * @param path	路徑
	 * @param absolutePath 強制路徑從根目錄開始。 
	 * @param endSeparator 在結尾增加 {@link File#separator} 符號。
	 */
	public static String normalizePath( String path, boolean absolutePath, boolean endSeparator ) {
		StringBuilder buf = new StringBuilder(path.length());
		boolean isSep = false;
		for( char c : path.toCharArray()) {
			// Each run of slashes or backslashes collapses to one platform separator; e.g.
			// "a//b\\c" becomes "a/b/c" on Unix.
			if( c == '\\' || c == '/' ) {
				if(!isSep) {
					buf.append(File.separatorChar);
					isSep = true;
				}
			} else {
				buf.append(c);
				isSep = false;
			}
		}
		
		// Forcing a root applies only on Unix, e.g. "tmp/x" becomes "/tmp/x"; path must be
		// non-empty, since charAt(0) is read here.
		if( SystemUtils.IS_OS_UNIX && absolutePath ) {
			// Unix 第一個字元不是 FIle separator
			if( buf.charAt(0) != File.separatorChar ) {
				buf.insert(0, File.separatorChar);
			}
		}
		
		// On Windows a leading separator is stripped whatever absolutePath says, so "\\temp\\x"
		// becomes "temp\\x".
		if( SystemUtils.IS_OS_WINDOWS ) {
			// 在 Windows 第一個字元不是 FIle separator
			if( buf.charAt(0) == File.separatorChar ) {
				buf.deleteCharAt(0);
			}
		}
		
		// 最後一個字元不是 File.separatorChar
		if ( endSeparator && buf.charAt(buf.length()-1) != File.separatorChar) {
			buf.append(File.separatorChar);
		}
		return buf.toString();
	}
	
	/**
	 * 取得檔案的擁有者名稱 (Unix like 系統透過 ls，Windows 透過 cacls)。 
	 * @param path 檔案路徑
	 * @return 擁有者名稱，無法取得時為 null
	 * @throws IOException
	 */
	public static String getFileExclusiveOwner(String path) throws IOException {
		return getFileExclusiveOwner(new File(path));
	}
	
	public static String getFileExclusiveOwner(File file) throws IOException {
		String owner = null;		
		// Directories and missing files are rejected before any command is run.
		if(!file.isFile())
			throw new IllegalArgumentException(file+" is not a regular file.");
		
		if( SystemUtils.IS_OS_WINDOWS ) {
			// cacls.exe
			String output = runCmd("cacls.exe", file.getAbsolutePath());
			LineNumberReader lnr = new LineNumberReader(new StringReader(output));
			// The loop stops at the first empty line or at end of output; owner keeps the text
			// between the last backslash and the last colon of the line just read.
			for( String line = lnr.readLine(); line != null && line.length() > 0; line = lnr.readLine() ){
				// 最後一行空行會為null，故檔名長度 0 做判別
				// 形如 <DOMAIN>\<COMPUTER>:R BUILTIN\\Administrators:F"
				// 比較結尾
				owner = line.substring(line.lastIndexOf('\\')+1, line.lastIndexOf(':')).trim();
				// Reaching a second non-empty line means more than one entry holds access, so the
				// method throws instead of returning an owner.
				if( lnr.getLineNumber() >= 2) 
					throw new SecurityException(file+" is not accessible by the owner exclusively.");
			}
		} else if( SystemUtils.IS_OS_UNIX ) {
			// ls -o prints mode, link count, then owner, so the third whitespace-separated token
			// is the owner, e.g. "-rw-r--r-- 1 root 12 ..." gives "root"; fewer than three tokens
			// leave null.
			String output = runCmd("ls", "-o", file.getAbsolutePath());
			// 取出 3 個 item
			String strs[] = StringUtils.split(output);
			if( strs.length >= 3) 
				owner = strs[2];
		}
		return owner;
	}
	
	/**
	 * 執行命令
	 * @param cmd 命令與其參數
	 */
	private static String runCmd(String... cmd) throws IOException {
		Process proc = Runtime.getRuntime().exec(cmd);
		try {
			// The process is waited on before stdout is read; an interrupt is rethrown as
			// IOException.
			proc.waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		
		try {
			// A non-zero exit discards the output and reports the full command line instead.
			if (proc.exitValue() == 0) {
				byte[] bytes = ByteUtils.readBytes(proc.getInputStream());
				// Bytes are decoded with the platform default charset.
				return new String(bytes);
			} else {
				throw new IOException("command failed. (exit != 0 ) cmd:" + StringUtils.join(cmd, ' '));
			}
		} finally {
			// closes the process's streams
			proc.destroy();
		}
	}

	public static boolean isExclusiveOwner(String owner, String path) throws IOException {
		String fileowner = getFileExclusiveOwner(path);
		// A null owner, from an OS that is neither Windows nor Unix or from short ls output,
		// yields false rather than a match.
		return fileowner != null && fileowner.equals(owner);
	}
}
