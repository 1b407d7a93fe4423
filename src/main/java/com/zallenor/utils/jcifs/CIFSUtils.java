/*
 * Helpers for SMB shares through jcifs: they turn Windows-style share paths into smb URLs, sum
 * sizes, create folders, and copy whole directory trees or single files between local disk and a
 * share. The tree copies walk the source recursively, create each subdirectory on the target and
 * pass every plain file to the single-file copy. That copy streams the file with IOUtils.copyIO
 * and closes both streams in a finally block.
 */
package com.zallenor.utils.jcifs;

import com.zallenor.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * 把CIFS Path去掉 \ , 變成 URL (smb://..../xxx/yy.test)
 *
 */
public class CIFSUtils
{
	/**
	 * Convert原本的CIFS人性路徑加smb:headsmb://
	 * 
	 * @param path
	 * @return
	 */
	public static String convert2CIFSURL(String path)
	{
		if (path.startsWith("smb://")) return path;

		return "smb:" + path.replace('\\', '/');
	}

	/***
	 * Calculate folder size
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static long sumSize(SmbFile path) throws IOException
	{
		// Adds up file lengths recursively; a path that is neither a file nor a directory counts
		// as 0, as do such entries inside a directory.
		if (path.isFile())
		{
			return path.length();
		}
		else if (path.isDirectory())
		{
			long l = 0;

			for (SmbFile entry : path.listFiles())
			{
				if (entry.isFile())
				{
					l += entry.length();
				}
				else if (entry.isDirectory())
				{
					l += sumSize(entry);
				}
			}

			return l;
		}

		return 0L;
	}

	/**
	 * Make directory 建立資料夾
	 * 
	 * @param auth
	 * @param path
	 * @throws SmbException
	 * @throws MalformedURLException
	 */
	public static void mkdirs(NtlmPasswordAuthentication auth, String path) throws SmbException, MalformedURLException
	{
		SmbFile parent = new SmbFile(convert2CIFSURL(path), auth);

		// An existing folder is left alone; mkdirs also creates any missing parents.
		if (!parent.exists())
		{
			parent.mkdirs();
		}
	}

	/**
	 * Create a temporary directory
	 * 
	 * @param prefix
	 * @param suffix
	 * @return
	 * @throws IOException
	 */
	public static File createTempFolder(String prefix, String suffix) throws IOException
	{
		// The temp file is created only to get a unique name; it is then deleted and replaced by a
		// directory at the same path.
		File temp = File.createTempFile(prefix, suffix);
		String path = temp.getAbsolutePath();
		temp.delete();

		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}

	public static void copyDirToSmbDir(File src, SmbFile dest) throws IOException
	{
		// The destination may be absent, but if it exists it must be a directory; a source that is
		// not a directory is refused the same way.
		if (!(src.isDirectory()) || (dest.exists() && !dest.isDirectory()))
		{
			throw new IllegalArgumentException(src + " or " + dest + " is not a directory");
		}

		for (File file : src.listFiles())
		{
			if (file.isDirectory())
			{
				// The trailing slash makes the child a directory URL, so entries copied into it
				// resolve beneath it rather than beside it.
				SmbFile dir = new SmbFile(dest, file.getName() + "/");
				dir.mkdirs();
				copyDirToSmbDir(file, dir);
			}
			else
			{
				copyFileToSmbFile(file, new SmbFile(dest, file.getName()));
			}

		}
	}

	public static void copySmbDirToDir(SmbFile src, File dest) throws IOException
	{
		if (!(src.isDirectory()) || (dest.exists() && !dest.isDirectory()))
		{
			throw new IllegalArgumentException(src + " or " + dest + " is not a directory");
		}

		for (SmbFile file : src.listFiles())
		{
			if (file.isDirectory())
			{
				File dir = new File(dest, file.getName());
				dir.mkdirs();
				copySmbDirToDir(file, dir);
			}
			else
			{
				// Local subdirectories are created before recursing, and FileOutputStream
				// overwrites any local file that has the same name.
				copySmbFileToFile(file, new File(dest, file.getName()));
			}
		}

	}

	public static void copyFileToSmbFile(File src, SmbFile dest) throws IOException
	{
		FileInputStream in = null;
		SmbFileOutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new SmbFileOutputStream(dest);
			IOUtils.copyIO(in, out);
		}
		finally
		{
			// Runs whether or not opening or copying failed, so a stream opened before an
			// exception is still closed.
			IOUtils.closeQuitely(in);
			IOUtils.closeQuitely(out);
		}
	}

	public static void copySmbFileToFile(SmbFile src, File dest) throws IOException
	{
		SmbFileInputStream in = null;
		FileOutputStream out = null;

		try
		{
			in = new SmbFileInputStream(src);
			out = new FileOutputStream(dest);
			IOUtils.copyIO(in, out);
		}
		finally
		{
			IOUtils.closeQuitely(in);
			IOUtils.closeQuitely(out);
		}
	}
}
