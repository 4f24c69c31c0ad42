package org.torneren;

public class TextFormatter {
	/**
	 * For example 0x0915 gives "\u0915".
	 */
	public static String charToSlashU(char ch) {
		return "\\u" + toHexString(ch, 4);
	}

	public static String charToSlashU(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			sb.append(charToSlashU(s.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * RTF's form: the signed 16-bit value in decimal, for example 0x0915 gives "\u2325".
	 */
	public static String charToSlashUDecimal(char ch) {
		return String.format("\\u%d", (short) ch);
	}

	public static String toHexString(int n) {
		return String.format("%X", n);
	}

	public static String toHexString(int n, int digits) {
		return String.format("%0" + digits + "X", n);
	}
}
