/*
 * Turns bytes into a single Base64 line through Android's own encoder with NO_WRAP.
 */
package com.talridor.common;

/**
 * Base64 for the upload: standard alphabet, no line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
