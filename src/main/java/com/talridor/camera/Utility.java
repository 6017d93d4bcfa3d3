/*
 * Static helpers for camera photos. They give the heap size from the memory class, decode a JPEG
 * down-sampled in two passes, and write the JPEG bytes to a time-stamped file in the app's
 * external Pictures folder.
 */
package com.talridor.camera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.caldalix.skinbetter.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

	/**
	 * The app's heap size in bytes: the memory class, which is in MB, times 1024 * 1024.
	 */
	public static float calculateHeapSize(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass() * 1024f * 1024f;
	}

	/**
	 * Decodes the JPEG with the largest power-of-two sample size that keeps both sides at least
	 * the size asked for.
	 */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth and outHeight, with no pixels
		// allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Example: a 4000x3000 photo asked at 1000x700 first doubles to 2 (2000x1500), then to
			// 4 (1000x750). Sample size 8 would give a width of 500, below 1000, so 4 is kept. A
			// zero or negative size asked for leaves the sample size at 1.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Writes the JPEG to a new time-stamped file in the app's Pictures folder.
	 */
	public static void saveImage(byte[] data, Activity activity) {
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Milliseconds in the stamp keep two saves within the same second from sharing a file
		// name.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, "IMG_" + stamp + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				// close runs even when write throws. Either failure ends only in the log, and the
				// caller is never told.
				out.close();
			}
		} catch (IOException e) {
			Log.e(Constants.TAG, "Error saving image: " + e.getMessage());
		}
	}
}
