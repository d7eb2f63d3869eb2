package cn.obrovel.android.constant.utils;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * MD5 digests and request signatures.
 */
public class EncryptUtil {

	/** Lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes from sign-extending, so each byte is two hex
				// digits and the digest 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The signature of a request: the parameters sorted by name and joined as k1=v1&k2=v2, then
	 * the key appended, hashed with md5.
	 */
	public static String getSign(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		// TreeMap orders names by String.compareTo, capitals before small letters; e.g. {b=2, a=1}
		// with key K hashes "a=1&b=2K". Values are not encoded, and a null value appears as
		// "null".
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(e.getKey()).append("=").append(e.getValue());
		}
		return md5(sb.append(key).toString());
	}
}
