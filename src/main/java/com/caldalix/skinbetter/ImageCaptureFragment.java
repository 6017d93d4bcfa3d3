package com.caldalix.skinbetter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.mms.exif.ExifInterface;
import com.talridor.camera.CameraPreview;
import com.talridor.camera.Utility;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageCaptureFragment extends Fragment {

	//Report the screen view to analytics.
	@Override
	public void onAttach(Activity activity) {
	    Tracker t = ((AppContext)activity.getApplication()).getTracker(AppContext.TrackerName.APP_TRACKER);
	    t.setScreenName("Image Capture View");
    	t.send(new HitBuilders.AppViewBuilder().build());
	    super.onAttach(activity);
	  }
	
	Camera mCamera = null;
	FrameLayout mPreviewLayout;
	CameraPreview mPreview;
	Gender mGender = Gender.FEMALE;
	FacingDirection mFacingDirection = FacingDirection.LEFT;
	CameraFacingDirection mCurrentCameraFacingDirection = CameraFacingDirection.REAR;
	FragmentTransaction fragTransaction;
	ImageButton buttonCapture;
	ReviewFragment frag;
	ImageView mMaskImageView;
	MediaPlayer mMediaPlayer;
	Boolean mFrontCameraWarningPresented = false;
	int frontCameraID = -1;
	int rearCameraID = -1;
	
	private View.OnClickListener cameraListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Blocks a second takePicture while one is in flight. NormalizeImageTask turns the
			// button back on, or onResume when the camera was released before the picture came.
			buttonCapture.setEnabled(false);
			mCamera.autoFocus(new Camera.AutoFocusCallback(){

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// The focus result is ignored, so the picture is taken even when focus fails.
					camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				}});
		}
	};

	private View.OnClickListener flipGhostListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mFacingDirection == FacingDirection.RIGHT) {
				mFacingDirection = FacingDirection.LEFT;
			} else {
				mFacingDirection = FacingDirection.RIGHT;
			}
			showMaskImage();
			
		}
	};
		
	//Shutter Callback.
	  Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
			//Plays the shutter sound as the picture is taken.
			@Override
			public void onShutter() {
				shootSound();
			}
		};
	
		//PictureCallback for raw image data.
		Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
			//Raw isn't supported. We only use JPEG.
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
			}
		};
		
		//PictureCallback for JPEG images.
		Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
			//When the picture is taken, we normalize it and then present the
			//image review fragment.
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				NormalizeImageTask normalizeImage = new NormalizeImageTask(getActivity());
				normalizeImage.execute(data);
			}
		};

    /**
     * Rotates a captured JPEG so its pixels are upright according to its EXIF orientation, then
     * re-encodes it. The original bytes are returned unchanged when no rotation is needed, the
     * image is too large, or the EXIF cannot be read.
     */
    class NormalizeImageTask extends AsyncTask<byte[], Void, byte[]> {
    	private float heapSize;
    	private boolean applyMatrix = true;
    	
    	public NormalizeImageTask(Context ctx){
    		// Computed in the constructor, on the calling thread, because doInBackground has no
    		// Context.
    		heapSize = Utility.calculateHeapSize(ctx);
    	}
    	
		@Override
		protected byte[] doInBackground(byte[]... params) {
			int orientation = 0;
			byte[] originalImageData = params[0];
			//Only rotate when the image comfortably fits in the heap.
			applyMatrix = (originalImageData.length/heapSize) < 1;
			
			Matrix matrix = null;
    		Bitmap normalizedBitmap = null;
			
			if(applyMatrix){
				ExifInterface exifInterface = new ExifInterface();	    		
				try{
					exifInterface.readExif(originalImageData);
					Integer exifOrientation = exifInterface.getTagIntValue(ExifInterface.TAG_ORIENTATION);
					if (exifOrientation != null) {
						// Standard EXIF values: 6 needs 90°, 8 needs 270°, 3 needs 180°. Every
						// other value, including the mirrored ones, leaves orientation at 0, so no
						// transform is applied.
						if (exifOrientation == 6) {
							 orientation = 90;
						} else if (exifOrientation == 8) {
							orientation = 270;
						} else if (exifOrientation == 3) {
							orientation = 180;
						} else if (exifOrientation == 1) {
							orientation = 0;
						}
					}

					if(orientation!=0){
						// matrix is always null at this point, so a fresh Matrix is created.
						matrix = rotate(matrix == null ? new Matrix() : matrix, orientation);
					}
				}catch(IOException ex){
					// A parse failure leaves matrix null, so the original bytes pass through
					// untouched.
					Log.e("ImageCapture", "Exception parsing JPEG", ex);
				}
				
				//Now that we know the EXIF information
				//we apply a matrix if necessary.
				if(matrix!=null){
					Bitmap tempBitmap = BitmapFactory.decodeByteArray(originalImageData, 0, originalImageData.length);
					// For 90° and 270° the width and height swap, e.g. a 3264x2448 source becomes
					// 2448x3264.
					normalizedBitmap = Bitmap.createBitmap(tempBitmap, 
							0, 
							0, 
							tempBitmap.getWidth(), 
							tempBitmap.getHeight(),
							matrix, 
							true);
					// The source is freed before compressing, so only one full bitmap stays alive
					// while the JPEG is encoded.
					tempBitmap.recycle();
					tempBitmap = null;
					System.gc();
				}
			}
    		
    		if(normalizedBitmap!=null){
    			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    			// Re-encoding at quality 80 writes no EXIF block, so the orientation tag cannot be
    			// applied a second time downstream.
    			normalizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
    			originalImageData = outputStream.toByteArray();
    			try{
    				outputStream.close();
    			}catch(IOException ioe){
					Log.e("ImageCapture", "Exception closing output stream", ioe);
    			}
    			
    			normalizedBitmap.recycle();
    			normalizedBitmap = null;
    			outputStream = null;
    			System.gc();
    		}
			
			
			return originalImageData;
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			// Runs on the UI thread. The capture button is re-enabled after a shot here.
			buttonCapture.setEnabled(true);
			// Unless the user has left this screen meanwhile.
			if (getActivity() != null) {
				loadPreviewCaptureFragment(result);
			}
		}
		
	    private Matrix rotate(Matrix m, int orientation){
			// setRotate replaces any earlier transform. createBitmap shifts the rotated result
			// back to positive coordinates.
			m.setRotate(orientation);
			return m;
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mask chosen before the system re-created this screen.
		if (savedInstanceState != null) {
			mGender = (Gender) savedInstanceState.getSerializable("gender");
			mFacingDirection = (FacingDirection) savedInstanceState.getSerializable("facingDirection");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("gender", mGender);
		outState.putSerializable("facingDirection", mFacingDirection);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_capture, container, false);
		
		identifyCameras();
		//Camera preview.
		mPreview = new CameraPreview(getActivity());
		//When the view is paused, we release the camera resource but keep the view alive.
		//This means we don't want our screen to go to sleep while the view is up and visible.
		mPreview.setKeepScreenOn(true);
		//Preview is placed in the fragment's preview layout.
		mPreviewLayout = (FrameLayout)rootView.findViewById(R.id.preview);
		// Index 0 keeps the preview under the mask and buttons. flipCamera depends on it sitting
		// at index 0.
		mPreviewLayout.addView(mPreview, 0);

		//Image button to snap the picture.
		buttonCapture = (ImageButton)rootView.findViewById(R.id.button_capture_image);
		buttonCapture.setOnClickListener(cameraListener);
		
		//Image button to flip the ghost image.
		ImageButton buttonFlipGhost = (ImageButton)rootView.findViewById(R.id.button_flip_ghost);
		buttonFlipGhost.setOnClickListener(flipGhostListener);
		
		mMaskImageView = (ImageView)rootView.findViewById(R.id.mask_imageView);
		// Alpha runs from 0 to 255. 148 is about 58% opaque, so the subject shows through the
		// mask.
		mMaskImageView.setAlpha(148);
		showMaskImage();
		
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.frag_capture, menu);
		// An id of -1 means no camera faces that way, so flipping needs both ids.
		if(frontCameraID < 0 || rearCameraID <0){
			menu.findItem(R.id.camera_flip).setEnabled(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
			case R.id.camera_tips:
				showTips();
			break;
			case R.id.camera_flip:
				flipCamera();
			break;
			default:
				return super.onOptionsItemSelected(item);
		}
			
		return true;
	}
	
	private void showTips(){
		//Present TipsDialog.
		FragmentManager fm = getFragmentManager();
		TipsDialog tipsDialog = new TipsDialog();
		tipsDialog.show(fm, "fragment_dialog_scroll_tips");
	}
	
	/**
	 * The current camera is released first so the other one can be opened. Because the menu item
	 * is disabled unless both ids exist, one branch always loads a camera.
	 */
	private void flipCamera(){
		//Release the current camera and rebuild the preview view.
		releaseCamera();
		if(mCurrentCameraFacingDirection == CameraFacingDirection.REAR){
			if(frontCameraID > -1)
			{
				loadCamera(CameraFacingDirection.FRONT);
				mCurrentCameraFacingDirection = CameraFacingDirection.FRONT;
			}
		}else{
			if(rearCameraID > -1)
			{
				loadCamera(CameraFacingDirection.REAR);
				mCurrentCameraFacingDirection = CameraFacingDirection.REAR;
			}
		}
		// A new preview replaces the old one at the same index, keeping it under the overlays.
		mPreviewLayout.removeViewAt(0);
		mPreview = new CameraPreview(getActivity());
		mPreviewLayout.addView(mPreview, 0);
		mPreview.setCamera(mCamera, getCameraInfoForCurrentCamera(), getActivity());
		mCamera.startPreview();
		showFrontCameraWarning();
	}
	
	private void showFrontCameraWarning() {
		if(!mFrontCameraWarningPresented){
			// The flag lives on the fragment instance, so a new fragment shows the warning again.
			mFrontCameraWarningPresented = true;//We show this warning only once.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(R.string.alert_front_camera_warning_title);
			alertDialogBuilder
				.setMessage(R.string.alert_front_camera_warning_message)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
	 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
	 
				// show it
				alertDialog.show();
		}		
	}
	
	private Camera.CameraInfo getCameraInfoForCurrentCamera(){
		Camera.CameraInfo currentInfo = new Camera.CameraInfo();
		if(mCurrentCameraFacingDirection == CameraFacingDirection.REAR){
			Camera.getCameraInfo(rearCameraID, currentInfo);
		}else{
			Camera.getCameraInfo(frontCameraID, currentInfo);
		}
		return currentInfo;
	}
	
	/**
	 * This also sets mCurrentCameraFacingDirection, so later code reads the direction of the
	 * camera actually opened.
	 */
	private void loadCamera(CameraFacingDirection facingDirection){
		if(facingDirection == CameraFacingDirection.REAR){
			mCamera =  CameraPreview.getCameraInstance(rearCameraID);
			mCurrentCameraFacingDirection = CameraFacingDirection.REAR;
		}else{
			mCamera =  CameraPreview.getCameraInstance(frontCameraID);
			mCurrentCameraFacingDirection = CameraFacingDirection.FRONT;
		}
	}
	
	//Gender of the person being photographed.
		public enum Gender{MALE, FEMALE};
		
		/**
		 * Indicates which camera is in use.
		 */
		public enum CameraFacingDirection{FRONT, REAR};
		
		//Indicates ghost image direction.
		public enum FacingDirection{RIGHT, LEFT};
		
		
	@Override
	public void onResume() {
		super.onResume();
		
		// Reopens the camera released in onPause. mPreview already exists because onCreateView
		// runs before onResume.
		loadCamera(mCurrentCameraFacingDirection);  //get the camera at the correct orientation.
		mPreview.setCamera(mCamera, getCameraInfoForCurrentCamera(), getActivity());
		mCamera.startPreview();
		// A shot in flight when the camera was released never reaches NormalizeImageTask.
		buttonCapture.setEnabled(true);
		if(mCurrentCameraFacingDirection == CameraFacingDirection.FRONT){
			showFrontCameraWarning();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Releasing here lets other apps open the camera while this screen is paused.
		releaseCamera();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void resetCam() {
	    mPreview.setCamera(mCamera, getCameraInfoForCurrentCamera(), getActivity());
	    mCamera.startPreview();
	}
	
	private void releaseCamera()
	{
		if(mCamera!=null){
			mCamera.stopPreview();
	    	// The camera must be released so other users can open it.
			mCamera.release();
			mCamera = null;
		}
	}
	
	public void setGender(Gender value){
		mGender = value;
	}
	
	private void showMaskImage(){
		if(mGender == Gender.FEMALE){
			if(mFacingDirection == FacingDirection.LEFT){
				mMaskImageView.setImageResource(R.drawable.mask_female_left);
			}else{
				mMaskImageView.setImageResource(R.drawable.mask_female_right);
			}
		}else{
			if(mFacingDirection == FacingDirection.LEFT){
				mMaskImageView.setImageResource(R.drawable.mask_male_left);
			}else{
				mMaskImageView.setImageResource(R.drawable.mask_male_right);
			}
		}
	}

	/**
	 * Prefers the rear camera. With no camera at all, both ids stay -1 and the direction keeps its
	 * previous value.
	 */
	private void identifyCameras()
	{
		if(checkCameraHardware()){
			frontCameraID = findCamera(CameraFacingDirection.FRONT);
			rearCameraID = findCamera(CameraFacingDirection.REAR);
			if(rearCameraID >=0 )
			{
				mCurrentCameraFacingDirection = CameraFacingDirection.REAR;
			}else if(frontCameraID >=0){
				mCurrentCameraFacingDirection = CameraFacingDirection.FRONT;
			}
		}
	}
	
	/**
	 * Check if this device has a camera
	 */
	private boolean checkCameraHardware() {
	    if (getActivity().getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}
	
	/**
	 * Returns the first camera id facing the requested way, or -1 when none does.
	 */
	private int findCamera(CameraFacingDirection cameraFacingDirection) {
	    int cameraId = -1;
	    //Search for the first camera facing the requested direction
	    int numberOfCameras = Camera.getNumberOfCameras();
	    for (int i = 0; i < numberOfCameras; i++) {
	       Camera.CameraInfo info = new Camera.CameraInfo();
	       Camera.getCameraInfo(i, info);
	       if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraFacingDirection == CameraFacingDirection.FRONT) {
	           cameraId = i;
	           break;
	       }else if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraFacingDirection == CameraFacingDirection.REAR){
	    	   cameraId = i;
	           break;
	       }
	    }
	    return cameraId;
	}
	
	/**
	 * This toggles the stored mask direction itself. After a front-camera shot, returning to this
	 * screen shows the mask flipped.
	 */
	void loadPreviewCaptureFragment(byte[] data){
		if(mCurrentCameraFacingDirection==CameraFacingDirection.FRONT)
		{
			//If the front camera is in use, flip the
			//orientation of the ghost image.
			if (mFacingDirection == FacingDirection.LEFT) {
				mFacingDirection = FacingDirection.RIGHT;
			} else {
				mFacingDirection = FacingDirection.LEFT;
			}
		}
		
		frag = new ReviewFragment(data, mFacingDirection, mGender);		
		fragTransaction = getFragmentManager().beginTransaction();
		fragTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		fragTransaction.replace(R.id.container, frag);
		// Popping the "review" entry brings this capture screen back.
		fragTransaction.addToBackStack("review");
		// Also when the user has left the app while the photo was turned upright.
		fragTransaction.commitAllowingStateLoss();
	}
	
	public void shootSound() {
	    AudioManager audioManager = (AudioManager)getActivity().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // A muted notification stream means no click sound.
        if (volume != 0) 
       {
        // Created once and reused. create can return null, which is why the next check exists.
        if (mMediaPlayer == null)
            mMediaPlayer = MediaPlayer.create(getActivity().getBaseContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        if (mMediaPlayer != null) 
        {
        	mMediaPlayer.start();
        }
    }
 }
	
 public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      // getIdentifier returns 0 when the resource is absent, and then the height stays 0.
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
 
 public int getActionBarHeight(){
	   int actionBarHeight = 0;
       TypedValue tv = new TypedValue();
       // Stays 0 when the theme defines no action bar size.
       if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
       {
           actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
       }
       return actionBarHeight;
 }
}
