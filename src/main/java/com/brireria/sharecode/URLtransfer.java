/*
 * Converts non-negative longs to and from a positional base whose digits are the characters of
 * sbTable, most significant digit first, and ShortenURL uses both directions.
 */
package com.brireria.sharecode;

public class URLtransfer
{
	final static String sbTable = "3D_8CTtRmHiekpybgUunMJEhVc1OFrlvKW.9I6S2jN7wZdLYsaBGQ-f4qX50AzoxP";
	private final static int bts = sbTable.length();

	/**
	 * encode(Long enIn) 加密算法
	 * enIn是一個長整形，這是將long按檔案id
	 * 規則加密，使這個字串短一些，也方便性記。
	 * */
	public static String encode(Long enIn)
	{
		String ret = "";
		// Zero or negative input gives an empty string; for the value bts+2 the first pass yields
		// table[2] and the second puts table[1] in front of it.
		while (enIn > 0)
		{
			ret = sbTable.charAt((int) (enIn % bts)) + ret;
			enIn = enIn / bts;
		}
		return ret;
	}

    /***
     * 解密算法
     * @param deIn 解密String字符
     * @return 還原long型資料
     * 
     * ***/
	public static Long decode(String deIn){
		long ret = 0;
		int i = deIn.length();
		int j = 0;	
		// Reads from the rightmost character, adding digit * bts^j, and an empty string gives 0.
		while(i > 0){
			if(j > 7){
				ret += sbTable.indexOf(deIn.charAt(i-1)) * ((long)Math.pow(bts, 7) * (long)Math.pow(bts, j - 7));	
			}else{
				ret += (long)sbTable.indexOf(deIn.charAt(i-1)) * (long)Math.pow(bts, j);
			}
			--i;
			j++;				
		}
		return ret;
	}

}
