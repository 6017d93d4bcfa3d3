/*
 * Robolectric tests for Utility. The first test encodes a blank 600 x 400 JPEG and checks the
 * width that decodeSampledBitmapFromByteArray returns for three requested sizes. The second checks
 * that saveImage writes the given bytes, unchanged, as the only file in the activity's external
 * Pictures directory.
 */
package com.talridor.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/**
	 * NATIVE graphics mode makes Bitmap compress and decode real pixel data, so the encoded JPEG
	 * really carries its 600 x 400 size.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void decodeSamplesDownWhileBothSidesStayAtLeastTheSizeAsked() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] jpeg = out.toByteArray();

		// At 600 x 400, a quarter gives 150 x 100, which still covers a request of 150 x 90. A
		// request 151 wide rules out the quarter and leaves half, 300 wide. A request of 0 x 0
		// keeps the full 600.
		assertEquals(150, Utility.decodeSampledBitmapFromByteArray(jpeg, 150, 90).getWidth());
		assertEquals(300, Utility.decodeSampledBitmapFromByteArray(jpeg, 151, 90).getWidth());
		assertEquals(600, Utility.decodeSampledBitmapFromByteArray(jpeg, 0, 0).getWidth());
	}

	@Test
	public void saveImageWritesTheJpegToPictures() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// These bytes are a JPEG start marker plus filler, not a whole image, so the byte
		// comparison below shows that saveImage stores its input as given.
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
		Utility.saveImage(jpeg, activity);
		File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));
	}
}
