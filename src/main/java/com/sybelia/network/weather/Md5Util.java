/*
 * Hashes a string's bytes, in the platform default charset, with MD5 into lowercase hex, or
 * returns null if MD5 is unavailable.
 */
package com.sybelia.network.weather;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

	public static String MD5Encode(String text) {

		String str = null;

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bs = md5.digest(text.getBytes());
			StringBuffer stringBuffer = new StringBuffer();
			for (byte b : bs)
			{
				// Masking makes the byte unsigned, so 0xF0 gives 240, not -16. A one-digit hex
				// string gets a leading 0, so each byte adds two characters.
				int i = b & 0xFF;
				String hexString = Integer.toHexString(i);
				if (hexString.length() == 1)
				{
					stringBuffer.append(0);
				}
				stringBuffer.append(hexString);
			}
			str = stringBuffer.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			str = null;
		}

		return str;
	}
}
