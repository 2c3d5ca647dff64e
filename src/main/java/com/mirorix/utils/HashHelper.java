package com.mirorix.utils;

import java.security.MessageDigest;

public class HashHelper {

	/**
	 * Creates MD5 hash
	 * @param text original text
	 * @return hash
	 */
	public static String MD5(String text)
	{
	    String hashedString = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII text can hash differently
			// across platforms. Any failure returns "".
			md.update(text.getBytes());
			byte[] digest = md.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aDigest : digest) {
				// The 0xFF mask stops negative bytes from sign-extending, and the zero padding
				// keeps two digits per byte, giving 32 hex characters.
				String h = Integer.toHexString(0xFF & aDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			hashedString = hexString.toString();
		} 
		catch (Exception e) {}
		return hashedString;
	}

	/**
	 * Creates hash from text
	 * @param text original text
	 * @return SHA1 hash, emptyString if error
	 */
	public static String SHA1(String text)
    {
    	String hashedString = "";

    	try{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 encodes one byte per char, so text.length() equals the byte count. Chars
			// outside Latin-1 are encoded as '?'.
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] sha1hash = md.digest();

			StringBuilder sb = new StringBuilder();
			for (byte hb : sha1hash) {
				// high nibble first, then low nibble
				int b = hb >>> 4 & 0xf;
				for (int j = 0; j < 2; ++j) {
					// 48 is '0' and 97 is 'a', so the output is 40 lowercase hex characters.
					char c = (char) ((b >= 0 && b <= 9) ? b + 48 : (b - 10 + 97));
					sb.append(c);
					b = hb & 0xf;
				}
			}
			hashedString = sb.toString();
    	}
		catch(Exception e) {}
    	return hashedString;
    }
}
