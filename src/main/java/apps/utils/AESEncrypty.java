package apps.utils;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密（AES/ECB/PKCS5Padding），密钥以十六进制字符串给出（16、24 或 32 字节）。
 * 密钥不是合法的十六进制 AES 密钥时不加密：encrypt 返回 null，不抛异常。
 */
public class AESEncrypty {

	private static final String TAG = "AESEncrypty";

	private SecretKeySpec keySpec = null;

	public AESEncrypty(String keyHex) {
		byte[] key = parseKey(keyHex);
		if (key == null) {
			Log.e(TAG, "no valid AES key given; encrypt returns null");
		} else {
			keySpec = new SecretKeySpec(key, "AES");
		}
	}

	/**
	 * 加密明文（UTF-8），返回密文的十六进制字符串（大写）；没有密钥或加密失败时返回 null。
	 */
	public String encrypt(String plain) {
		if (keySpec == null || plain == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			return NumberUtils.bytes2HexString(cipher.doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e(TAG, "encrypt failed: " + e.getMessage());
			return null;
		}
	}

	private static byte[] parseKey(String keyHex) {
		if (keyHex == null || !keyHex.matches("([0-9A-Fa-f]{2}){16}|([0-9A-Fa-f]{2}){24}|([0-9A-Fa-f]{2}){32}")) {
			return null;
		}
		return NumberUtils.hexStringToBytes(keyHex);
	}
}
