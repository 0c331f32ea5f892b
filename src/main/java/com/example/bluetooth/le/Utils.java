/*
 * Converts between hex text and byte arrays, reading two characters per byte and writing two
 * upper-case digits per byte.
 */
package com.example.bluetooth.le;

/**
 * Hex text to bytes and back, for the commands from Unity and the notifications sent to it.
 */
public class Utils {

	/**
	 * "A1b2C3" gives A1 B2 C3; either case is read.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// The length is halved with integer division, so an odd trailing digit is dropped ("ABC"
		// gives the one byte AB), and a pair that isn't hex makes parseInt throw
		// NumberFormatException.
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(
					hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Two upper-case digits a byte: 01 AB gives "01AB", or "01 AB" when space is true.
	 */
	public static String bytesToHexString(byte[] bytes, boolean space) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (space && sb.length() > 0)
				sb.append(' ');
			// Masking widens the byte to 0..255, so (byte) 0xAB, which is -85, prints as AB.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
