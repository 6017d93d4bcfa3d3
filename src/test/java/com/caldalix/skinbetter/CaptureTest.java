/*
 * Robolectric tests for the capture path, plus the static helpers that BrowserTest reuses.
 * addCamera declares cameras, and openCapture walks from the main screen to the capture screen.
 * takePhoto drives focus and shutter until the review screen shows. holdBackground and
 * awayWhileItEnds control when AsyncTasks finish. The PictureCamera shadow feeds the static
 * picture field to takePicture's JPEG callback, so a test must set picture before pressing
 * capture. jpeg builds a two-colour photo with a chosen EXIF orientation, so rotation can be
 * checked by colour.
 */
package com.caldalix.skinbetter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The capture jobs, from the main screen on: gender and mask, the photo, review, tips and camera
 * flip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.PictureCamera.class)
public class CaptureTest {

	/** The JPEG that the camera hands takePicture's callback. */
	static byte[] picture;

	/** Robolectric's camera hands out an empty picture; this one hands out the test's JPEG. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Both callbacks run synchronously on the caller's thread, shutter first. raw is never
		 * used, and onPictureTaken gets a null Camera.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			shutter.onShutter();
			jpeg.onPictureTaken(picture, null);
		}
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Back cameras are declared with a 90-degree orientation and front ones with 270.
		info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
		ShadowCamera.addCameraInfo(id, info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms each, about five seconds. Each pass idles the main looper
		// so results posted from background threads run. The final assert fails if the condition
		// never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static Fragment shown(MainActivity activity) {
		// Idling first runs pending fragment transactions, so the container holds the newest
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** AsyncTasks wait in the returned executor until it runs them. */
	static PausedExecutorService holdBackground() {
		PausedExecutorService background = new PausedExecutorService();
		// Every AsyncTask started after this waits in the returned executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Leaves the app, lets the held-back work end meanwhile, and comes back. */
	static void awayWhileItEnds(ActivityController<MainActivity> controller, PausedExecutorService background) {
		// State is saved before the held work runs, so its results arrive after the activity's
		// state was saved. The idle runs what they posted before start and resume.
		controller.pause().stop().saveInstanceState(new Bundle());
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		controller.start().resume();
	}

	/** Main screen, Analyze your skin, then the gender's button: the capture screen. */
	static ImageCaptureFragment openCapture(MainActivity activity, int genderButton) {
		shown(activity).getView().findViewById(R.id.buttonAnalyzeYourSkin).performClick();
		// The gender screen must come between the main screen and capture.
		assertTrue(shown(activity) instanceof GenderFragment);
		shown(activity).getView().findViewById(genderButton).performClick();
		return (ImageCaptureFragment) shown(activity);
	}

	/** A 600x400 JPEG, red on its left half and blue on its right, with that EXIF orientation. */
	static byte[] jpeg(int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		// Seeded, so every run builds the same picture.
		Random noise = new Random(1);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 600; x++) {
				int n = noise.nextInt(40);
				// Each pixel gets noise n from 0 to 39. The left 300 columns have red 215 to 254
				// and the right 300 have blue 215 to 254, with the other channels at n. A channel
				// over 150 therefore tells the halves apart after rotation.
				bitmap.setPixel(x, y, x < 300 ? Color.rgb(215 + n, n, n) : Color.rgb(n, n, 215 + n));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		// Orientation 0 writes no EXIF tag at all and gives a JPEG without orientation.
		if (orientation == 0) {
			return out.toByteArray();
		}
		// ExifInterface edits by file path here, so the bytes go through a temporary file and are
		// read back.
		File file = File.createTempFile("photo", ".jpg");
		Files.write(file.toPath(), out.toByteArray());
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return Files.readAllBytes(file.toPath());
	}

	static int drawableRes(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Takes that photo on the capture screen and waits for the review screen. */
	static ReviewFragment takePhoto(MainActivity activity, ImageCaptureFragment capture, byte[] photo) throws Exception {
		// Set before the click because PictureCamera reads it when takePicture runs.
		picture = photo;
		capture.buttonCapture.performClick();
		assertFalse(capture.buttonCapture.isEnabled());
		// The shot waits for autofocus. Invoking the callback with success lets the picture be
		// taken.
		assertTrue(shadowOf(capture.mCamera).hasRequestedAutoFocus());
		shadowOf(capture.mCamera).invokeAutoFocusCallback(true, capture.mCamera);
		waitFor(() -> shown(activity) instanceof ReviewFragment);
		// Capture is enabled again once the review screen is up.
		assertTrue(capture.buttonCapture.isEnabled());
		return (ReviewFragment) shown(activity);
	}

	@Test
	public void genderOpensCaptureWithItsMaskAndFlipTurnsIt() {
		ImageCaptureFragment capture = openCapture(activity, R.id.buttonMale);
		// Male starts on the left mask, and the flip button swaps it to the right one.
		assertEquals(R.drawable.mask_male_left, drawableRes(capture.mMaskImageView));
		capture.getView().findViewById(R.id.button_flip_ghost).performClick();
		assertEquals(R.drawable.mask_male_right, drawableRes(capture.mMaskImageView));

		// Back returns to the gender choice, where Female starts on the female left mask.
		activity.onBackPressed();
		shown(activity).getView().findViewById(R.id.buttonFemale).performClick();
		assertEquals(R.drawable.mask_female_left, drawableRes(((ImageCaptureFragment) shown(activity)).mMaskImageView));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoIsTurnedUprightAndShownForReview() throws Exception {
		ReviewFragment review = takePhoto(activity, openCapture(activity, R.id.buttonFemale), jpeg(6));

		waitFor(() -> review.mImageViewPreview.getDrawable() != null);
		Bitmap shownPhoto = ((BitmapDrawable) review.mImageViewPreview.getDrawable()).getBitmap();
		// EXIF orientation 6 means the image must be turned 90 degrees clockwise, so the 600x400
		// photo shows as 400x600.
		assertEquals(400, shownPhoto.getWidth());
		assertEquals(600, shownPhoto.getHeight());
		// Turned a quarter clockwise: the red left half is now on top.
		assertTrue(Color.red(shownPhoto.getPixel(200, 150)) > 150);
		// The point (200, 450) lies in the lower half, where the blue right half moved.
		assertTrue(Color.blue(shownPhoto.getPixel(200, 450)) > 150);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uprightPhotoPassesThroughUnchanged() throws Exception {
		ImageCaptureFragment capture = openCapture(activity, R.id.buttonFemale);
		byte[] upright = jpeg(1);
		// Orientation 1, already upright, and no orientation tag must both come back as exactly
		// the bytes that went in.
		assertArrayEquals(upright, capture.new NormalizeImageTask(activity).doInBackground(upright));
		byte[] noExif = jpeg(0);
		assertArrayEquals(noExif, capture.new NormalizeImageTask(activity).doInBackground(noExif));
	}

	@Test
	public void leavingMidShotLetsCaptureAgainOnReturn() {
		ImageCaptureFragment capture = openCapture(activity, R.id.buttonMale);
		capture.buttonCapture.performClick();
		// The camera, and the shot with it, are released before the picture comes.
		controller.pause().resume();
		// Capture must be usable again after resume even though no picture ever arrived.
		assertTrue(capture.buttonCapture.isEnabled());
	}

	@Test
	public void photoTurnedUprightWhileAwayIsReviewedOnReturn() throws Exception {
		ImageCaptureFragment capture = openCapture(activity, R.id.buttonMale);
		// Held back from before the shot, so turning the photo upright waits until the activity is
		// away.
		PausedExecutorService background = holdBackground();
		picture = jpeg(6);
		capture.buttonCapture.performClick();
		// Focus success triggers the shot, and the upright task then queues in the paused
		// executor.
		shadowOf(capture.mCamera).invokeAutoFocusCallback(true, capture.mCamera);
		awayWhileItEnds(controller, background);
		assertTrue(shown(activity) instanceof ReviewFragment);
	}

	@Test
	public void retakeReturnsToCapture() throws Exception {
		ReviewFragment review = takePhoto(activity, openCapture(activity, R.id.buttonMale), jpeg(6));
		// Retake goes straight back to the capture screen.
		review.getView().findViewById(R.id.buttonRetake).performClick();
		assertTrue(shown(activity) instanceof ImageCaptureFragment);
	}

	static Menu captureMenu(MainActivity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Builds the options menu as the framework would, so its items and their enabled state can
		// be read.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void tipsOpenAndClose() {
		openCapture(activity, R.id.buttonMale);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, captureMenu(activity).findItem(R.id.camera_tips));
		shadowOf(Looper.getMainLooper()).idle();
		// Found by the tag the activity shows the tips dialog under.
		TipsDialog tips = (TipsDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_scroll_tips");
		assertTrue(tips.getDialog().isShowing());
		tips.getView().findViewById(R.id.buttonCloseTips).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After close and an idle, the fragment is gone from the manager.
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_scroll_tips"));
	}

	@Test
	public void flipCameraOpensTheOtherCameraAndWarnsOnce() {
		// The cameras are looked up as the capture screen opens.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ImageCaptureFragment capture = openCapture(activity, R.id.buttonMale);
		// With two cameras declared, the back one, id 0, opens first.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Menu menu = captureMenu(activity);
		assertTrue(menu.findItem(R.id.camera_flip).isEnabled());
		Object rearPreview = capture.mPreview;

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.camera_flip));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Flipping builds a new preview and makes it the first child of the preview layout.
		assertNotSame(rearPreview, capture.mPreview);
		assertSame(capture.mPreview, capture.mPreviewLayout.getChildAt(0));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_front_camera_warning_message),
				shadowOf(warning).getMessage().toString());
		warning.dismiss();

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.camera_flip));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The second flip, back to the rear camera, shows no new alert: the latest alert is still
		// the first warning.
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void flipCameraIsDisabledWithOneCamera() {
		openCapture(activity, R.id.buttonMale);
		// start declared only one camera, so flip is disabled.
		assertFalse(captureMenu(activity).findItem(R.id.camera_flip).isEnabled());
	}
}
