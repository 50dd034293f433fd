/*
 * Holds fixed build values and a character-XOR decoder whose results the module uses as log tags,
 * messages and lookup names.
 */
package net.pelvevik.android.ips;

public final class AppConstants {
	public static final boolean DEBUG_MODE = false;

	public static final String BUILD_TYPE = "release";

	public static final String PACKAGE_NAME = "net.pelvevik.android.ips";

	// reverses the string obfuscation by XOR with two alternating keys
	public static String decode(Object encoded) {
		// Characters are processed from the end in pairs: the last one and every second one before
		// it are XORed with 0x6d, the others with 0x31; a non-String argument throws
		// ClassCastException.
		String input = (String) encoded;
		int length = input.length();
		char[] chars = new char[length];
		int index = length - 1;
		while (index >= 0) {
			char current = input.charAt(index);
			int next = index - 1;
			chars[index] = (char) (current ^ 0x6d);
			if (next < 0) {
				break;
			}
			index = next - 1;
			chars[next] = (char) (input.charAt(next) ^ 0x31);
		}
		return new String(chars);
	}
}
