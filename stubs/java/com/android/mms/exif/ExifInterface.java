/*
 * Stand-in for the EXIF library of Android's messaging app, which no registry serves. It keeps the
 * calls that ImageCaptureFragment makes and hands the work on to the support library's
 * android.support.media.ExifInterface.
 */
package com.android.mms.exif;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExifInterface {

	public static final int TAG_ORIENTATION = 0x0112;

	private android.support.media.ExifInterface mExif;

	public void readExif(byte[] jpeg) throws IOException {
		mExif = new android.support.media.ExifInterface(new ByteArrayInputStream(jpeg));
	}

	/**
	 * The tag's value, or null when the JPEG has no such tag. Only TAG_ORIENTATION is known.
	 */
	public Integer getTagIntValue(int tagId) {
		// Any other tag gives null here, even when the JPEG holds it, whereas the messaging app's
		// library returns the value of any defined tag it has read.
		if (tagId != TAG_ORIENTATION) {
			return null;
		}
		int value = mExif.getAttributeInt(android.support.media.ExifInterface.TAG_ORIENTATION, -1);
		return value == -1 ? null : value;
	}
}
