/*
 * Byte and hex helpers; the hex conversions are passed on to FileUtils.
 */
package cn.vellafen.Utils;

public class DataUtils {
	public static byte[] hexStringToBytes(String hexString) {
		return FileUtils.hexToBytes(hexString);
	}

	public static String bytesToHexString(byte[] bytes) {
		return FileUtils.bytesToHex(bytes);
	}

	// 按大端序组成short: 高字节在前
	public static short getShort(byte high, byte low) {
		// E.g. 0x01, 0x04 give 0x0104 = 260; values from 0x8000 up come out negative, so callers
		// mask with 0xFFFF.
		return (short) (((high & 0xff) << 8) | (low & 0xff));
	}

	// 一个字节的两位十六进制
	public static String toHexString1(byte b) {
		return FileUtils.bytesToHex(new byte[] { b });
	}
}
