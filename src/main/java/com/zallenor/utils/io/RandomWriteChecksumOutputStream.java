/*
 * Writes into a file at a chosen offset through a RandomAccessFile, and builds a SHA-512 digest of
 * the written bytes only when that offset is 0. A separate FileInputStream trails the writer.
 * Whenever the written-byte count reaches a multiple of BUF_SIZ, and once more at close, checksum
 * reads forward from the reader's position up to that count. close then turns the digest into hex
 * text for getMessageDigest.
 */
package com.zallenor.utils.io;

import com.zallenor.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RandomWriteChecksumOutputStream extends ChecksumOutputStream
{
        public RandomWriteChecksumOutputStream(File file, long offset) throws IOException, NoSuchAlgorithmException
        {
                // Mode "rw" creates a missing file and keeps the contents of an existing one, so
                // writing at an offset overwrites only the bytes it reaches.
                rndAccess = new RandomAccessFile(file, "rw");
                rndAccess.seek(offset);
                // a checksum is only computed when writing from the start of the file
                readchecksum = offset == 0;
                // For any non-zero offset no reader or digest is created, every checksum step is
                // skipped and getMessageDigest returns null.
                if (readchecksum)
                {
                        in = new FileInputStream(file);
                        digest = MessageDigest.getInstance("SHA-512");
                        count = 0;
                }
        }

        @Override
        public String getMessageDigest()
        {
                return strDigest;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
                rndAccess.write(b, off, len);
                if (readchecksum)
                {
                        count += len;

                        // Example: writes of 5000 and 3192 bytes bring count to 8192, so checksum
                        // digests bytes 0 to 8191.
                        if (count > 0 && count % BUF_SIZ == 0)
                        {
                                checksum();
                        }
                }
        }

        public void write(byte[] b) throws IOException
        {
                rndAccess.write(b);

                if (readchecksum)
                {
                        count += b.length;

                        if (count > 0 && count % BUF_SIZ == 0)
                        {
                                checksum();
                        }
                }
        }

        @Override
        public void write(int b) throws IOException
        {
                rndAccess.write(b);

                if (readchecksum)
                {
                        ++count;

                        if (count > 0 && count % BUF_SIZ == 0)
                        {
                                checksum();
                        }
                }
        }

        @Override
        public void close() throws IOException
        {
                if (readchecksum)
                {
                        checksum();
                        strDigest = ByteUtils.getHexString(digest.digest());
                }
                rndAccess.close();
                // The reader is null when the offset was non-zero.
                if (in != null) in.close();
        }

        private void checksum() throws IOException
        {
                if (!readchecksum) return;
                byte[] buf = new byte[BUF_SIZ];
                int i = 0;

                // Each read asks for count minus the reader's position, capped at BUF_SIZ; once
                // the reader catches up the length is 0, read returns 0 and the loop ends.
                // Example: count 20000 at position 16384 reads 3616 bytes, then a zero-length read
                // stops it.
                do
                {
                        // only the bytes written so far, not older data behind them
                        i = in.read(buf, 0, (int) Math.min(BUF_SIZ, count - in.getChannel().position()));

                        if (i > 0)
                        {
                                digest.update(buf, 0, i);
                        }
                }
                while (i > 0);
        }

        private RandomAccessFile rndAccess;
        private FileInputStream in;
        private MessageDigest digest;
        private String strDigest;
        private long count;
        /**
         * Serves both as the read-back chunk size and as the interval, in written bytes, between
         * automatic checksum calls.
         */
        private int BUF_SIZ = 8192;
        private boolean readchecksum;
}
