package apps.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字节、十六进制与整数之间的转换，手环指令帧用到。
 */
public class NumberUtils {

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转十六进制字符串，无分隔符，大写，例如 {0x6E, 0x01} 得 "6E01"。
	 * hexStringToBytes 能把结果转回原数组。
	 */
	public static String bytes2HexString(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_CHARS[(b[i] >> 4) & 0x0F]);
			sb.append(HEX_CHARS[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 日志用：每个字节两位十六进制，以空格分开，例如 "6E 01 8F"。
	 */
	public static String binaryToHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX_CHARS[(bytes[i] >> 4) & 0x0F]);
			sb.append(HEX_CHARS[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节数组，大小写均可，每两位一个字节。null 或空串得 null；
	 * 奇数长度时最后半个字节丢弃。
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexString.charAt(pos)) << 4 | charToByte(hexString.charAt(pos + 1)));
		}
		return d;
	}

	private static byte charToByte(char c) {
		int index = "0123456789ABCDEF".indexOf(c);
		if (index < 0) {
			throw new IllegalArgumentException("not a hex digit: " + c);
		}
		return (byte) index;
	}

	/**
	 * 整数转 4 字节数组，高位在前：[0] 最高字节，[3] 最低字节。
	 * 例如 2016 得 {0x00, 0x00, 0x07, 0xE0}，所以帧里 [3]、[2] 依次是低、高字节。
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) ((value >> 24) & 0xFF), (byte) ((value >> 16) & 0xFF),
				(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) };
	}

	/**
	 * 低位在前的字节（手环上报的格式）合成整数：[0] 是最低字节。最多取 4 个字节，
	 * 例如 {0x58, 0x1B, 0x00, 0x00} 得 7000。
	 */
	public static int byteReverseToInt(byte[] b) {
		int value = 0;
		int n = Math.min(b.length, 4);
		for (int i = n - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * 返回倒序的新数组，原数组不变。
	 */
	public static byte[] byteArrayReverse(byte[] b) {
		if (b == null) {
			return null;
		}
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/**
	 * 秒级时间戳转 "yyyy-MM-dd HH:mm:ss"（本机时区）。
	 */
	public static String timeStamp2format(long timeStamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeStamp * 1000L));
	}
}
