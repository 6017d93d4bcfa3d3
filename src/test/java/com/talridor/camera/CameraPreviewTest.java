/*
 * Tests CameraPreview's size choice, display orientation and picture rotation against Robolectric
 * cameras. The SurfaceWithHolder shadow gives every SurfaceView a holder that returns a Surface,
 * so a test can fire emitSurfaceChanged and let the preview start. camera declares a CameraInfo to
 * Robolectric and hands the test a separate copy. setCamera then reads values that
 * setDisplayOrientation cannot overwrite.
 */
package com.talridor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPreviewTest.SurfaceWithHolder.class)
public class CameraPreviewTest {

	/** Robolectric's holder has no Surface, so this one hands CameraPreview a holder with one. */
	@Implements(SurfaceView.class)
	public static class SurfaceWithHolder extends ShadowSurfaceView {
		/**
		 * One holder per shadow, so getHolder returns the same object each time. Surface events
		 * then reach the callback CameraPreview registered on it.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface();
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * Declares the camera and returns a copy of its info: Robolectric's setDisplayOrientation
	 * writes into the declared one.
	 */
	static Camera.CameraInfo camera(int id, int facing, int orientation) {
		Camera.CameraInfo declared = new Camera.CameraInfo();
		declared.facing = facing;
		declared.orientation = orientation;
		ShadowCamera.addCameraInfo(id, declared);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	@Test
	public void surfaceChangedPicksSizesAndCoversTheView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Back camera mounted at 90 degrees.
		Camera.CameraInfo info = camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		Camera camera = CameraPreview.getCameraInstance(0);
		Camera.Parameters params = camera.getParameters();
		// 4000x3000 is too tall, 1920x1080 is not 4:3.
		params.set("picture-size-values", "4000x3000,1920x1080,2048x1536,640x480");
		// 1440x1080 is the 4:3 preview closest to the picture's height.
		params.set("preview-size-values", "1920x1080,960x720,1440x1080");
		camera.setParameters(params);

		CameraPreview preview = new CameraPreview(activity);
		// The parent gives the preview 1080x1920 portrait layout params, the area it has to cover.
		new FrameLayout(activity).addView(preview, new FrameLayout.LayoutParams(1080, 1920));
		// The camera is set before the surface change, so the change finds a camera to configure
		// and start.
		preview.setCamera(camera, info, activity);
		((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).emitSurfaceChanged(PixelFormat.RGB_565, 1080, 1920);

		params = camera.getParameters();
		// 2048x1536 is chosen over 640x480, the other 4:3 picture size left.
		assertEquals(2048, params.getPictureSize().width);
		assertEquals(1536, params.getPictureSize().height);
		assertEquals(1440, params.getPreviewSize().width);
		assertEquals(1080, params.getPreviewSize().height);
		// The portrait preview (1080x1440) scaled by 4/3 to cover 1080x1920.
		assertEquals(1440, preview.getLayoutParams().width);
		assertEquals(1920, preview.getLayoutParams().height);
		// The preview is running once the surface change has been handled.
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void orientationAndRotationForFrontAndBackCameras() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraPreview preview = new CameraPreview(activity);

		Camera back = CameraPreview.getCameraInstance(0);
		// For the back camera, display orientation and picture rotation both equal its 90-degree
		// mounting.
		preview.setCamera(back, camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90), activity);
		assertEquals(90, shadowOf(back).getDisplayOrientation());
		assertEquals(90, shadowOf(back.getParameters()).getRotation());

		// The front preview is mirrored; the picture is not.
		Camera front = CameraPreview.getCameraInstance(1);
		preview.setCamera(front, camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270), activity);
		// The front camera mounted at 270 gets a display orientation of 90, while its picture
		// rotation stays 270.
		assertEquals(90, shadowOf(front).getDisplayOrientation());
		assertEquals(270, shadowOf(front.getParameters()).getRotation());
	}

	@Test
	public void publicCallsWork() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A default Robolectric activity is portrait, so isPortrait holds.
		assertTrue(new CameraPreview(activity).isPortrait());
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		// The no-argument getCameraInstance must open the camera declared just above.
		assertNotNull(CameraPreview.getCameraInstance());
	}
}
