/*
 * Derives a 256-bit PBKDF2-HMAC-SHA1 key over 10000 iterations, salted with "mall:" plus the user
 * name, and returns it as 64 lowercase hex characters. The same name and password always give the
 * same string.
 */
package com.garrotro.util;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 登录密码不以明文保存：偏好设置 pwd 只存以用户名加盐的 PBKDF2 摘要，修改密码时比较摘要
 */
public class PwdUtils {
	public static String hash(String name, String pwd) {
		try {
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
					new PBEKeySpec(pwd.toCharArray(), ("mall:" + name).getBytes("UTF-8"), 10000, 256)).getEncoded();
			StringBuilder sb = new StringBuilder();
			for (byte b : key) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
