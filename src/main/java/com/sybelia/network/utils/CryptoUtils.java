/*
 * Encrypts a string with AES under a key derived from the static seed and returns the result as
 * uppercase hex, or an empty string if any step throws.
 */
package com.sybelia.network.utils;

import android.os.Build;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密组件
 */
public final class CryptoUtils {
	public static String seed = "YOUR_ENCRYPTION_SEED";
	public static String encrypt(String cleartext){
		String result = "";
		try {
			// 用户随机种子初始化
			byte[] rawKey = seed.getBytes();
			// The key is generated rather than taken directly from the seed bytes; the seeded
			// generator below drives it.
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// 随机数
			SecureRandom sr = null;
			// Android N 起已无 Crypto 提供者，此时用默认的 SHA1PRNG
			if (Build.VERSION.SDK_INT > 16 && Security.getProvider("Crypto") != null) {
				sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			} else {
				sr = SecureRandom.getInstance("SHA1PRNG");
			}
			// The seed is set before the generator produces any output, so the generated key
			// depends on the seed bytes.
			sr.setSeed(rawKey);
			// 256
			kgen.init(256, sr);
			SecretKey skey = kgen.generateKey();
			// Key bytes are rebuilt into a SecretKeySpec for the cipher.
			byte[] raw = skey.getEncoded();
			byte[] clear = cleartext.getBytes();
			// 密钥生成
			SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
			// 加密
			Cipher cipher = Cipher.getInstance("AES");
			// 初始化
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encrypted = cipher.doFinal(clear);
			result = toHex(encrypted);
		} catch (Exception e) {
			// Errors are only printed; the caller then gets the initial empty result.
			e.printStackTrace();
		}
		return result;
	}

	// 按字节数组取HEX
	public static String toHex(byte buffer[]) {
		// Null input gives an empty string rather than an exception.
		if (buffer == null) {
			return "";
		}
		// 转为string类型
		StringBuffer sb = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++) {
			// High nibble then low; the & 0x0F strips sign extension, so byte -81 (0xAF) becomes
			// "AF".
			sb.append("0123456789ABCDEF".charAt(((int) buffer[i] >> 4) & 0x0F)).append("0123456789ABCDEF".charAt((int) buffer[i] & 0x0F));
		}
		return sb.toString();
	}
}
