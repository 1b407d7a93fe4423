/*
 * Tests the ApiAssert checks and the APIException messages they produce, ReturnCode lookup by
 * reason text, and APIUtils date and value formatting.
 */
package com.zallenor.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class APIExceptionTest {

	@Test
	public void assertsThrowTheGivenCodeAndMessage() throws Exception {
		// Checks that pass throw nothing: "" counts as not null and "a" as not blank.
		ApiAssert.assertNotNull("", 3, "unused");
		ApiAssert.assertNotBlank("a", 3, "unused");
		ApiAssert.assertTrue(true, 3, "unused");
		String[] failed = new String[3];
		try {
			ApiAssert.assertNotNull(null, APIException.ILLEGAL_ARGUMENT, "no user");
			fail();
		} catch (APIException e) {
			failed[0] = e.getErrorCode() + " " + e.getMessage();
		}
		try {
			// A single space counts as blank.
			ApiAssert.assertNotBlank(" ", APIException.AUTHENTICATION_FAIL, "no sid");
			fail();
		} catch (APIException e) {
			failed[1] = e.getErrorCode() + " " + e.getMessage();
		}
		try {
			ApiAssert.assertTrue(false, APIException.ILLEGAL_STATE, "bad state");
			fail();
		} catch (APIException e) {
			failed[2] = e.getErrorCode() + " " + e.getMessage();
		}
		// Messages follow "Error Code:<code> message:<text>": ILLEGAL_ARGUMENT is 225,
		// AUTHENTICATION_FAIL 2 and ILLEGAL_STATE 501.
		assertEquals("225 Error Code:225 message:no user", failed[0]);
		assertEquals("2 Error Code:2 message:no sid", failed[1]);
		assertEquals("501 Error Code:501 message:bad state", failed[2]);
		// With no arguments the code is -999 and the message text is null.
		assertEquals("Error Code:-999 message:null", new APIException().getMessage());
		assertSame(ReturnCode.APIEXP_AUTHEN, new APIException(2, "x", ReturnCode.APIEXP_AUTHEN).getReturnCode());
	}

	@Test
	public void returnCodeFromReason() {
		// The lookup matches either a name such as DATABASE_ERROR or a reason text such as "No
		// Solr Installed"; anything else falls back to APIEXP_999999.
		assertSame(ReturnCode.APIEXP_DB_ERR, ReturnCode.fromReason("DATABASE_ERROR"));
		assertSame(ReturnCode.SEARCH_NOSOLR, ReturnCode.fromReason("No Solr Installed"));
		assertSame(ReturnCode.APIEXP_999999, ReturnCode.fromReason("no such reason"));
	}

	@Test
	public void datesRoundTrip() {
		Calendar cal = Calendar.getInstance();
		// clear zeroes the milliseconds, so the parsed Date compares equal.
		cal.clear();
		cal.set(2020, Calendar.JANUARY, 2, 15, 4, 5);
		Date date = cal.getTime();
		// The default format is yyyy-MM-dd HH:mm:ss.
		assertEquals("2020-01-02 15:04:05", APIUtils.toString(date));
		assertEquals(date, APIUtils.parseDate("2020-01-02 15:04:05"));
		assertEquals("02/01/2020", APIUtils.toString(date, "dd/MM/yyyy"));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// A pattern without a time field parses to midnight of that day.
		assertEquals(cal.getTime(), APIUtils.parseDate("02/01/2020", "dd/MM/yyyy"));
		// Booleans format as 1 and 0, and an Integer as its number.
		assertEquals("1 0 1", APIUtils.toString((Object) Boolean.TRUE) + " " + APIUtils.toString(false) + " " + APIUtils.toString((Object) 1));
		try {
			APIUtils.parseDate("2020/01/02");
			fail();
		} catch (RuntimeException e) {
			// An input that does not fit the default format fails with the input followed by "
			// parse error.".
			assertEquals("2020/01/02 parse error.", e.getMessage());
		}
	}
}
