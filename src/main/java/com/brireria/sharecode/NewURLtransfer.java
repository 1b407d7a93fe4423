/*
 * Converts between a non-negative long and a string of table characters, written in base bts with
 * the most significant digit first.
 */
package com.brireria.sharecode;

/**
 * 以URLtransfer的編碼表轉換long和代碼，全程使用long運算，0到Long.MAX_VALUE皆可還原。
 * 0的代碼是空字串，與URLtransfer相同。
 */
public class NewURLtransfer
{
	/**
	 * Radix of the code, equal to the size of the shared table.
	 */
	private final static int bts = URLtransfer.sbTable.length();

	public static String encode(long enIn)
	{
		StringBuilder sb = new StringBuilder();
		while (enIn > 0)
		{
			sb.append(URLtransfer.sbTable.charAt((int) (enIn % bts)));
			enIn = enIn / bts;
		}
		// Digits come out least significant first, so they are reversed. A zero or negative input
		// skips the loop and gives the empty string.
		return sb.reverse().toString();
	}

	public static long decode(String deIn)
	{
		long ret = 0;
		for (int i = 0; i < deIn.length(); i++)
		{
			ret = ret * bts + URLtransfer.sbTable.indexOf(deIn.charAt(i));
		}
		return ret;
	}
}
