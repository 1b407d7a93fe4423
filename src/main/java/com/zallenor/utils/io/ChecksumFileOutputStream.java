/*
 * Writes bytes to a file and computes a digest of only the bytes this stream adds. It does this by
 * reading them back through a second, read-only stream on the same path. Each write goes straight
 * to the FileOutputStream and adds to a byte counter. When the counter lands on a multiple of
 * 8192, flush reads every not-yet-digested byte from the reader's position to the end of the file.
 * close does a last read-back, closes both streams and stores the digest as hex text for
 * getMessageDigest, while a system property read at class load decides whether flush and close
 * force data to disk.
 */
package com.zallenor.utils.io;

import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 輸出留! 並且計算SHA512
 */

public class ChecksumFileOutputStream extends ChecksumOutputStream
{
        /**
         * Set the value to <code>true</code> will sync the stream on
         * {@link #close()}. This may effect performance.
         */
        public static boolean SYNC_ON_CLOSE = false;

        /**
         * Set the value to <code>true</code> will sync the stream on
         * {@link #flush()}. This may effect performance.
         */
        public static boolean SYNC_ON_FLUSH = false;

        static
        {
                // Property value "2" turns on sync for both flush and close, and "1" for close
                // only; any other value, or no property at all, turns both off.
                String mode = System.getProperty("com.brireria.utils.io.OutputStream.SYNC_MODE");

                if ("2".equals(mode))
                {
                        SYNC_ON_CLOSE = true;
                        SYNC_ON_FLUSH = true;
                }
                else if ("1".equals(mode))
                {
                        SYNC_ON_CLOSE = true;
                        SYNC_ON_FLUSH = false;
                }
                else
                {
                        SYNC_ON_CLOSE = false;
                        SYNC_ON_FLUSH = false;
                }

                System.out.println("SYNC_MODE: SYNC_ON_CLOSE=" + SYNC_ON_CLOSE + " SYNC_ON_FLUSH=" + SYNC_ON_FLUSH);
        }

        /**
         * Uses a fresh SHA-512 digest and truncates the file; the checked missing-algorithm
         * exception is rethrown unchecked, so callers only have to handle IOException.
         */
        public static ChecksumFileOutputStream newSHA512Instance(File file) throws IOException
        {
                try
                {
                        return new ChecksumFileOutputStream(file, MessageDigest.getInstance(SHA512));
                }
                catch (NoSuchAlgorithmException e)
                {
                        throw new RuntimeException("SHA-512 algorithm not found.", e);
                }
        }

        /**
         * With append true, the existing contents are kept and only what is written afterwards
         * goes into the digest.
         */
        public static ChecksumFileOutputStream newSHA512Instance(File file, boolean append) throws IOException
        {
                try
                {
                        return new ChecksumFileOutputStream(file, append, MessageDigest.getInstance(SHA512));
                }
                catch (NoSuchAlgorithmException e)
                {
                        throw new RuntimeException("SHA-512 algorithm not found.", e);
                }
        }

        public ChecksumFileOutputStream(String filepath, boolean append, String digestAlgorithm) throws IOException, NoSuchAlgorithmException
        {
                this(new File(filepath), append, MessageDigest.getInstance(digestAlgorithm));
        }

        public ChecksumFileOutputStream(String filepath, String digestAlgorithm) throws IOException, NoSuchAlgorithmException
        {
                this(new File(filepath), false, MessageDigest.getInstance(digestAlgorithm));
        }

        public ChecksumFileOutputStream(File file, MessageDigest digest) throws IOException
        {
                this(file, false, digest);
        }

        public ChecksumFileOutputStream(File file, boolean append, MessageDigest digest) throws IOException
        {
                // Only append mode creates a missing file together with its missing parent
                // directories; without append, a missing parent makes the FileOutputStream
                // constructor fail.
                if (append)
                {
                        if (!file.exists())
                        {
                                file.getParentFile().mkdirs();
                                file.createNewFile();
                        }
                }

                // Without append the file is truncated here, so the length checked below is 0 and
                // the reader starts at the first byte.
                out = new FileOutputStream(file, append);
                in = new FileInputStream(file);
                // only newly written bytes are digested
                if (file.length() > 0) in.skip(file.length());
                this.digest = digest;
        }

        public void write(int b) throws IOException
        {
                out.write(b);

                ++count;

                // Every 8192nd single byte triggers a flush, which also feeds the digest.
                if (count > 0 && count % 8192 == 0)
                {
                        flush();
                }
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
                out.write(b, off, len);

                count += len;

                // The counter must hit a multiple of 8192 exactly: writes of 8000 then 500 bytes
                // reach 8500 and trigger no flush, but those bytes are still digested by a later
                // flush or by close, because checksum reads to the end of the file.
                if (count > 0 && count % 8192 == 0)
                {
                        flush();
                }
        }

        public void write(byte[] b) throws IOException
        {
                out.write(b);

                count += b.length;

                if (count > 0 && count % 8192 == 0)
                {
                        flush();
                }
        }

        public void flush() throws IOException
        {
                // After close the flush does nothing, so the finished digest is never updated
                // again.
                if (!closed)
                {
                        out.flush();
                        // Asks the OS to push the file's data to the storage device, only when
                        // SYNC_ON_FLUSH is set.
                        if (SYNC_ON_FLUSH) out.getFD().sync();
                        checksum();
                }
        }

        @Override
        public void close() throws IOException
        {
                if (!closed)
                {
                        // FileOutputStream keeps no buffer of its own, so every written byte is
                        // already in the file and this last read-back sees all of it before the
                        // reader is closed.
                        checksum();
                        IOUtils.closeQuitely(in);
                        out.flush();
                        if (SYNC_ON_CLOSE) out.getFD().sync();
                        out.close();

                        // digest() completes and resets the MessageDigest; the closed flag makes
                        // later close calls skip this and keep the first result.
                        strDigest = ByteUtils.getHexString(digest.digest());
                        closed = true;
                }
        }

        /**
         * Reads from wherever the previous call stopped up to the current end of file, so each
         * byte is fed to the digest once; a read returning 0 just repeats the loop.
         */
        private void checksum() throws IOException
        {
                byte[] buf = new byte[8192];
                int i = 0;

                do
                {
                        i = in.read(buf);

                        if (i > 0)
                        {
                                digest.update(buf, 0, i);
                        }
                }
                while (i != -1);
        }

        @Override
        public String getMessageDigest()
        {
                // Null until close has run.
                return strDigest;
        }

        /**
         * Total bytes passed to write, used only to pace the automatic flushes.
         */
        private long count;
        private FileOutputStream out;
        private FileInputStream in;
        private MessageDigest digest;
        private String strDigest;
        private final static String SHA512 = "SHA-512";
        private boolean closed;
}
