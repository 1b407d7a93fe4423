/*
 * Tests that a Search survives a write and read through the Gson pair and the StAX pair, that
 * hand-written JSON is read, that Range equality counts both bounds, and that the Range, Term and
 * Sorting constructors reject incomplete arguments. The one SEARCH fixture covers operators,
 * nested conditions, ranges with one or two bounds, two sort keys, and values holding & and <,
 * which XML must escape.
 */
package com.brireria.api.search.io;

import static org.junit.Assert.*;

import com.brireria.api.search.Comparator;
import com.brireria.api.search.Condition;
import com.brireria.api.search.Direction;
import com.brireria.api.search.Operator;
import com.brireria.api.search.Paging;
import com.brireria.api.search.Range;
import com.brireria.api.search.Search;
import com.brireria.api.search.Sorting;
import com.brireria.api.search.Term;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class SearchReadWriteTest {
	// name="a&b" AND ((1 <= age < 10) OR size > 5 OR (kind @ "x<y")) AND date <= 2020
	private static final Search SEARCH = new Search(new Condition()
			.addClause(new Term("name", Comparator.EQ, "a&b")).addClause(Operator.AND)
			.addClause(new Condition()
					.addClause(new Condition().addClause(new Range("1", Comparator.LE, "age", Comparator.LT, "10")))
					.addClause(Operator.OR).addClause(new Range("5", Comparator.GT, "size", null, null))
					.addClause(Operator.OR).addClause(new Condition().addClause(new Term("kind", Comparator.CT, "x<y"))))
			.addClause(Operator.AND).addClause(new Range(null, null, "date", Comparator.LE, "2020")),
			new Paging(40, 15).addSorting("name", Direction.DESCENDING).addSorting("age", Direction.ASCENDING));

	@Test
	public void gsonReadsBackWhatItWrote() throws Exception {
		StringWriter out = new StringWriter();
		// The written text is kept as a string so the reader parses exactly what was written; the
		// assertion relies on Search.equals, which compares condition and paging.
		new GsonSearchWriter(out).write(SEARCH);
		assertEquals(SEARCH, new GsonSearchReader(new StringReader(out.toString())).read());
	}

	@Test
	public void staxReadsBackWhatItWrote() throws Exception {
		StringWriter out = new StringWriter();
		// The same round trip through XML; values such as "a&b" and "x<y" must come back unchanged
		// after escaping.
		new StaxSearchWriter(out).write(SEARCH);
		assertEquals(SEARCH, new StaxSearchReader(new StringReader(out.toString())).read());
	}

	@Test
	public void gsonReadsJsonWrittenByHand() throws Exception {
		// paging first, lower-case names, members in another order and unknown ones
		String json = "{'search':{'paging':{'x':1,'sorting':[{'direction':'descending','field':'d'}],'length':5},"
				+ "'condition':[{'range':{'field':'n','upperbound':'9','uppercomparator':'<'}},{'operator':'or'},"
				+ "{'term':{'value':'v','note':'-','comparator':'!@','field':'f'}}]}}";
		Search expected = new Search(new Condition().addClause(new Range(null, null, "n", Comparator.LT, "9"))
				.addClause(Operator.OR).addClause(new Term("f", Comparator.NC, "v")),
				new Paging(0, 5).addSorting("d", Direction.DESCENDING));
		// Quotes are swapped only to keep the Java literal readable. The members x and note are
		// unknown and must be ignored. '<' must read as LT, '!@' as NC and lower-case 'or' as OR,
		// and the missing first Paging value reads as 0.
		assertEquals(expected, new GsonSearchReader(new StringReader(json.replace('\'', '"'))).read());
	}

	@Test
	public void rangeWithOneBoundDiffersFromRangeWithBoth() {
		Range both = new Range("1", Comparator.GE, "a", Comparator.LT, "9");
		// A range missing either bound must differ from the two-bound range, so equality has to
		// compare both bounds and their comparators.
		assertNotEquals(new Range(null, null, "a", Comparator.LT, "9"), both);
		assertNotEquals(new Range("1", Comparator.GE, "a", null, null), both);
	}

	/**
	 * Passes only when the action throws IllegalArgumentException; any other exception escapes and
	 * fails the test.
	 */
	private static void assertRejected(Runnable r) {
		try {
			r.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void clausesRejectIncompleteArguments() {
		// Each line breaks one rule: an empty field, a comparator without its bound or a bound
		// without its comparator, EQ or NC used as a range comparator, and a Term or Sorting
		// missing its comparator, value, field or direction.
		assertRejected(() -> new Range("1", Comparator.GE, "", Comparator.LT, "2"));
		assertRejected(() -> new Range(null, Comparator.GE, "a", Comparator.LT, null));
		assertRejected(() -> new Range("1", null, "a", null, null));
		assertRejected(() -> new Range(null, null, "a", null, "2"));
		assertRejected(() -> new Range("1", Comparator.EQ, "a", null, null));
		assertRejected(() -> new Range(null, null, "a", Comparator.NC, "2"));
		assertRejected(() -> new Term("a", null, "1"));
		assertRejected(() -> new Term("a", Comparator.EQ, ""));
		assertRejected(() -> new Term(null, Comparator.EQ, "1"));
		assertRejected(() -> new Sorting("a", null));
		assertRejected(() -> new Sorting("", Direction.ASCENDING));
	}
}
