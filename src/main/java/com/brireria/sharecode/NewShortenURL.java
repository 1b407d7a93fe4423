/*
 * Builds and parses share codes: the encoded file id, then the encoded area, then one rule
 * character whose bits hold the rule, the area-code length and the file type.
 */
package com.brireria.sharecode;

/**
 * 分享代碼：ShortenURL的規則2，區域碼長度佔四個位元，任何大小的區域都可編碼。
 * 代碼 = 文件id + 區域 + (0x20 + (區域長度 << 1) + 文件類型)
 */
public class NewShortenURL
{
	public static String shortenURLenc(long fId, long area, long fType)
	{
		String sArea = NewURLtransfer.encode(area);
		// For example, an area that encodes to 2 characters with fType 1 gives 32 + 4 + 1 = 37,
		// and decoding reads length 2 back from bits 1 to 4.
		long ruleValue = (2 << 4) + (sArea.length() << 1) + fType;
		return NewURLtransfer.encode(fId) + sArea + NewURLtransfer.encode(ruleValue);
	}

	/**
	 * 也可解ShortenURL轉來的代碼：meta小於32是規則1（區域和類型都在最後一碼）。
	 * @return 第一值：文件id;第二值：區域碼;第三值：文件類型
	 */
	public static Long[] shortenURLdec(String sURL)
	{
		int last = sURL.length() - 1;
		int meta = (int) NewURLtransfer.decode(sURL.substring(last));
		long type = meta & 0x01;
		// Decoding reads only the last character as meta. A value below 32 means rule 1, where the
		// area is meta shifted right by one.
		if (meta >> 5 == 0)
		{
			//規則1
			return new Long[] { NewURLtransfer.decode(sURL.substring(0, last)), (long) (meta >> 1), type };
		}
		//規則2
		int arealen = meta >> 1 & 15;
		return new Long[] { NewURLtransfer.decode(sURL.substring(0, last - arealen)),
				NewURLtransfer.decode(sURL.substring(last - arealen, last)), type };
	}
}
