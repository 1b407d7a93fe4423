/*
 * Tests TestUtils.contentEquals with both InputStream and Reader arguments: identical sources must
 * compare equal, differing ones unequal, and two empty sources equal. The file-based cases read
 * ./build.xml and ./change.txt relative to the working directory, so those files must exist and
 * must differ from each other. The in-memory cases use byte or char arrays. Each test first logs
 * its own method name through the shared logger.
 */
package com.zallenor.utils.test;

import com.zallenor.utils.IOUtils;
import com.zallenor.utils.ThreadUtils;
import com.zallenor.utils.log.Log4JUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.FileInputStream;
import java.io.FileReader;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class TestTestUtils extends TestCase {
	/**
	 * The logger is named after the class name that ThreadUtils.getCurrentStackElement reports
	 * when this static field is initialized.
	 */
	static final Logger log = Log4JUtils
			.getLogger(ThreadUtils.getCurrentStackElement().getClassName());
	
	public void testByteIOCompareTrue() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		// Two separate streams on the same file, so each one is read from the start on its own.
		FileInputStream in1 = new FileInputStream("./build.xml");
		FileInputStream in2 = new FileInputStream("./build.xml");
		boolean b = TestUtils.contentEquals(in1, in2);
		// Both streams are closed after the comparison; the result is kept so the assertion runs
		// after they are released.
		IOUtils.closeQuitely(in1);
		IOUtils.closeQuitely(in2);
		assertTrue("same content but return false", b);
	}

	public void testByteIOCompareTrue2() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		// Equal three-byte arrays. Byte-array streams hold no resource, so they are not closed.
		ByteArrayInputStream in1 = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
		ByteArrayInputStream in2 = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
		boolean b = TestUtils.contentEquals(in1, in2);
		assertTrue("same content but return false", b);
	}

	public void testByteIOCompareFalse() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		FileInputStream in1 = new FileInputStream("./build.xml");
		// change.txt must differ from build.xml in at least one byte, or this test fails.
		FileInputStream in2 = new FileInputStream("./change.txt");
		boolean b = TestUtils.contentEquals(in1, in2);
		IOUtils.closeQuitely(in1);
		IOUtils.closeQuitely(in2);
		assertFalse("diff content but return true", b);
	}

	public void testByteIOCompareFalse2() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		ByteArrayInputStream in1 = new ByteArrayInputStream(new byte[] { 1, 2, 3 });
		// The inputs differ only in the last byte, so the comparison must read to the end.
		ByteArrayInputStream in2 = new ByteArrayInputStream(new byte[] { 1, 2, 4 });
		boolean b = TestUtils.contentEquals(in1, in2);
		assertFalse("diff content but return true", b);

	}

	/**
	 * Both streams reach end of input on the first read and must still count as equal.
	 */
	public void testByteIOCompareEmpty() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		ByteArrayInputStream in1 = new ByteArrayInputStream(new byte[0]);
		ByteArrayInputStream in2 = new ByteArrayInputStream(new byte[0]);
		boolean b = TestUtils.contentEquals(in1, in2);
		assertTrue("same content but return false", b);
	}

	public void testCharIOCompareTrue() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		// The same file pair as the byte test, read through FileReader, so bytes are decoded with
		// the platform default charset.
		FileReader in1 = new FileReader("./build.xml");
		FileReader in2 = new FileReader("./build.xml");
		boolean b = TestUtils.contentEquals(in1, in2);
		IOUtils.closeQuitely(in1);
		IOUtils.closeQuitely(in2);
		assertTrue("same content but return false", b);
	}

	public void testCharIOCompareTrue2() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		// Two empty char arrays, so, like the empty case below, this checks that an immediate end
		// of input counts as equal.
		CharArrayReader in1 = new CharArrayReader(new char[] {});
		CharArrayReader in2 = new CharArrayReader(new char[] {});
		boolean b = TestUtils.contentEquals(in1, in2);
		assertTrue("same content but return false", b);
	}

	public void testCharIOCompareFalse() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		FileReader in1 = new FileReader("./build.xml");
		FileReader in2 = new FileReader("./change.txt");
		boolean b = TestUtils.contentEquals(in1, in2);
		IOUtils.closeQuitely(in1);
		IOUtils.closeQuitely(in2);
		assertFalse("diff content but return true", b);
	}

	public void testCharIOCompareFalse2() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		CharArrayReader in1 = new CharArrayReader(new char[] { 'a', 'b', 'c' });
		// These differ only in the final character.
		CharArrayReader in2 = new CharArrayReader(new char[] { 'a', 'b', 'd' });
		boolean b = TestUtils.contentEquals(in1, in2);
		assertFalse("diff content but return true", b);

	}

	public void testCharIOCompareEmpty() throws Exception {
		log.info(">>>>>>>>" + ThreadUtils.getCurrentMethodName() + "<<<<<<<<");
		CharArrayReader in1 = new CharArrayReader(new char[0]);
		CharArrayReader in2 = new CharArrayReader(new char[0]);
		boolean b = TestUtils.contentEquals(in1, in2);
		assertTrue("same content but return false", b);
	}

}
