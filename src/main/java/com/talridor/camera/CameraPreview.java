package com.talridor.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.caldalix.skinbetter.Constants;

import java.io.IOException;
import java.util.List;

/**
 * Preview view for one open Camera that resizes itself to cover the space it is given while
 * keeping the preview's aspect ratio.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	protected Activity mActivity;
	protected Camera mCamera;
	protected List<Size> mPreviewSizeList;
	protected List<Size> mPictureSizeList;
	private SurfaceHolder mHolder;

	public CameraPreview(Activity activity) {
		super(activity); // Always necessary
		mActivity = activity;

		// Install a SurfaceHolder.Callback so we get
		// notified when the underlying surface is
		// created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older platforms need push buffers for a camera preview surface; newer ones ignore this
		// call.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setCamera(Camera camera, CameraInfo ci, Activity act) {
		mCamera = camera;

		int degrees = 0;

		// set screen rotation
		int rotation = act.getWindowManager().getDefaultDisplay().getRotation();
		// Any other rotation value leaves degrees at 0.
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		// set screen orientation
		int result;
		if (ci.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera's preview is mirrored, so it turns the other way; for example,
			// orientation 270 with degrees 0 gives 270, and then 90 after the mirror step.
			result = (ci.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Adding 360 keeps the value from going negative, since Java's % keeps the sign; for
			// example, 90 - 270 + 360 = 180.
			result = (ci.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);

		Camera.Parameters params = mCamera.getParameters();

		// store the supported image sizes
		mPreviewSizeList = params.getSupportedPreviewSizes();
		mPictureSizeList = params.getSupportedPictureSizes();

		// use auto flash or no flash from options listed
		List<String> flashModes = params.getSupportedFlashModes();
		// No flash gives a null list, and the mode is then left unchanged.
		if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		}
		// use auto focus or no focus from options listed
		List<String> focusModes = params.getSupportedFocusModes();
		// Continuous picture focus exists only from API 14. If neither mode is listed, the focus
		// mode stays as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		// Set rotation of the captured picture.
		if (ci.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// There is no mirror step for the saved picture; for example, orientation 270 with
			// degrees 90 gives 0.
			result = (ci.orientation + degrees) % 360;
		} else { // back-facing
			result = (ci.orientation - degrees + 360) % 360;
		}
		params.setRotation(result);

		// None of the settings above take effect until this call.
		mCamera.setParameters(params);
	}

	/**
	 * Errors are only logged, and the preview then stays off.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Starts the camera preview.
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(Constants.TAG, "Error setting camera preview: "
					+ e.getMessage());
		}
	}

	/**
	 * Nothing is released here; the camera stays open after the surface goes.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		Camera.Parameters params = mCamera.getParameters();
		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			// This throws when no preview is running, which is ignored.
			mCamera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		// try to get best image and preview sizes
		// height should be no more than 2048
		// width approximately 4/3 the height
		Size bestPicture = getOptimalPictureSize();
		// The preview is chosen from the picture so that both share an aspect ratio.
		Size bestPreview = getOptimalPreviewSize(bestPicture);

		params.setPictureSize(bestPicture.width, bestPicture.height);
		params.setPreviewSize(bestPreview.width, bestPreview.height);

		// makes necessary changes to fit preview in view
		adjustSurfaceLayoutSize(bestPreview, true, w, h);

		// set and restart camera
		mCamera.setParameters(params);
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error starting camera preview: "
					+ e.getMessage());
		}
	}

	/**
	 * Largest size near width/height 1.33 with height at most TARGET_WIDTH; later passes drop the
	 * ratio, then the height cap. Returns null only when the list is empty.
	 */
	private Size getOptimalPictureSize() {
		// target aspect ratio is 4/3 which is -> portrait: 0.75 landscape:
		// 1.33
		float targetRatio = 1.33F;
		int totalNumberOfPixels = 0;
		Size bestPicture = null;
		for (Size s : mPictureSizeList) {
			int tempNumberOfPixels = s.width * s.height;
			float tempRatio = getAspectRatio(s);
			// The tolerance is absolute: 1280x1024 (1.25) passes, but 1920x1080 (1.78) does not.
			if (Math.abs(tempRatio - targetRatio) > 0.1) {
				// if not within 10% of 4/3:3/4 ratio, continue
				continue;
			}
			if (tempNumberOfPixels > totalNumberOfPixels) {
				// maximum resolution
				// constrained by target width
				if (s.height <= Constants.TARGET_WIDTH) {
					bestPicture = s;
					totalNumberOfPixels = tempNumberOfPixels;
				}
			}
		}
		if (bestPicture == null) {
			// if none was found, pick on resolution only
			// reset total
			totalNumberOfPixels = 0;
			for (Size s : mPictureSizeList) {
				int tempNumberOfPixels = s.width * s.height;
				if (tempNumberOfPixels > totalNumberOfPixels) {
					if (s.height <= Constants.TARGET_WIDTH) {
						bestPicture = s;
						totalNumberOfPixels = tempNumberOfPixels;
					}
				}
			}
		}
		if (bestPicture == null) {
			// if still none was found, pick on any size
			// just get the highest resolution
			// reset total
			totalNumberOfPixels = 0;
			for (Size s : mPictureSizeList) {
				int tempNumberOfPixels = s.width * s.height;
				if (tempNumberOfPixels > totalNumberOfPixels) {
					bestPicture = s;
					totalNumberOfPixels = tempNumberOfPixels;
				}
			}
		}
		return bestPicture;
	}

	/**
	 * Closest height among sizes within 0.1 of the picture ratio; for a 2048x1536 picture,
	 * 1440x1080 (diff 456) beats 960x720 (diff 816).
	 */
	private Size getOptimalPreviewSize(Size bestPicture) {
		float pictureRatio = getAspectRatio(bestPicture);
		Size bestPreview = null;
		float tempDiffHeight = Float.MAX_VALUE;
		int bestHeight = bestPicture.height;
		for (Size s : mPreviewSizeList) {
			float tempRatio = getAspectRatio(s);
			if (Math.abs(tempRatio - pictureRatio) > 0.1) {
				// if not within 10% of image ratio, skip to next size
				continue;
			}
			// Strict < keeps the first of equally close sizes.
			if (Math.abs(s.height - bestHeight) < tempDiffHeight) {
				// set as new best preview
				bestPreview = s;
				tempDiffHeight = Math.abs(s.height - bestHeight);
			}
		}
		if (bestPreview == null) {
			// if none was found, pick on height only
			// reset diff
			tempDiffHeight = Float.MAX_VALUE;
			for (Size s : mPreviewSizeList) {
				if (Math.abs(s.height - bestHeight) < tempDiffHeight) {
					// set as new best preview
					bestPreview = s;
					tempDiffHeight = Math.abs(s.height - bestHeight);
				}
			}
		}
		return bestPreview;
	}

	/**
	 * Scales by the larger factor so the view covers both dimensions; useWidth swaps the preview's
	 * sides for portrait. With preview 1280x960 swapped and view 1080x1920, factH 1.5 beats factW
	 * 1.125, giving 1440x1920. Returns true when layout params changed.
	 */
	protected boolean adjustSurfaceLayoutSize(Size previewSize,
			boolean useWidth, int widthSize, int heightSize) {
		// calculate max allowed size
		float scale = 1f;
		float tmpLayoutHeight, tmpLayoutWidth;
		if (useWidth) {
			tmpLayoutHeight = previewSize.width;
			tmpLayoutWidth = previewSize.height;
		} else { // use height
			tmpLayoutHeight = previewSize.height;
			tmpLayoutWidth = previewSize.width;
		}
		
		float factH = heightSize / tmpLayoutHeight;
		float factW = widthSize / tmpLayoutWidth;

		if (factH < factW) {
			scale = factW;
		} else {
			scale = factH;
		}

		// setting layout size
		boolean layoutSizeChanged = false;
		ViewGroup.LayoutParams layoutParams = this
				.getLayoutParams();
		int newHeight = (int) (tmpLayoutHeight * scale);
		int newWidth = (int) (tmpLayoutWidth * scale);
		// Only a different size requests a new layout, so repeat calls with the same size do not.
		if (newWidth != this.getWidth()
				|| newHeight != this.getHeight()) {
			layoutParams.height = newHeight;
			layoutParams.width = newWidth;
			this.setLayoutParams(layoutParams);
			layoutSizeChanged = true;
		}
		return layoutSizeChanged;
	}

	private float getAspectRatio(Size cameraSize) {
		return getAspectRatio(cameraSize.width, cameraSize.height);
	}

	private float getAspectRatio(int width, int height) {
		// A zero height gives Infinity or NaN, not an exception.
		return ((float) width) / ((float) height);
	}

	public boolean isPortrait() {
		return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// The no-argument open picks the first back-facing camera and gives null when there is
			// none.
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			Log.e(Constants.TAG, "Exception occurred opening camera: "
					+ e.getMessage());
		}
		// returns null if camera is unavailable
		return c;
	}
	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance(int cameraID) {
		Camera c = null;
		try {
			c = Camera.open(cameraID); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			Log.e(Constants.TAG, "Exception occurred opening camera: "
					+ e.getMessage());
		}
		// returns null if camera is unavailable
		return c;
	}
}
