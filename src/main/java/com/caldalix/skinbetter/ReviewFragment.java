/*
 * Shows the captured photo for approval and uploads it to the analysis server when the user
 * accepts. The photo bytes, facing direction and gender come through the constructor; after
 * re-creation onCreate reads them back from the saved bundle and from a cache file that
 * onSaveInstanceState wrote. Accepting runs ImageUploadTask, which copies WebView cookies into an
 * Apache HTTP client, posts a multipart form with the photo as Base64, copies the response cookies
 * back into the WebView store, and on success replaces this screen with a ResultsFragment at the
 * URL the server returned. Copying cookies both ways keeps the upload and the later web pages in
 * one session.
 */
package com.caldalix.skinbetter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talridor.camera.Utility;
import com.talridor.common.Base64;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFragment  extends Fragment {
	
	ImageView mImageViewPreview;
	
	int mImageRotation;
	private byte[] mImageData;
    ImageCaptureFragment.FacingDirection mFacingDirection;
    ImageCaptureFragment.Gender mGender;
	
    /**
     * Set after the first decode so that later layout passes do not decode the photo again.
     */
    Boolean mMeasured = false;
    Button buttonNext;
    
	/**
	 * Both are set only by loadResultsFragment once an upload has succeeded.
	 */
	ResultsFragment mFrag;
	FragmentTransaction mFragTransaction;
	
	// The system re-creates the fragment through this constructor; onCreate reads back what
	// onSaveInstanceState kept.
	public ReviewFragment() {
	}

	/**
	 * Keeps a reference to the caller's array; nothing is copied here.
	 */
	public ReviewFragment( byte[] imageData, ImageCaptureFragment.FacingDirection facingDirection, ImageCaptureFragment.Gender gender) {
		mImageData = imageData;
		mFacingDirection = facingDirection;
		mGender = gender;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mFacingDirection = (ImageCaptureFragment.FacingDirection) savedInstanceState.getSerializable("facingDirection");
			mGender = (ImageCaptureFragment.Gender) savedInstanceState.getSerializable("gender");
			// Only when a photo existed at save time; the file length sizes the buffer and
			// readFully either fills it completely or throws.
			if (savedInstanceState.getBoolean("hasImage")) {
				File imageFile = imageCacheFile();
				try {
					mImageData = new byte[(int) imageFile.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(imageFile));
					in.readFully(mImageData);
					in.close();
				} catch (IOException e) {
					Log.e("DermaApp", "Image restore exception: " + e.getLocalizedMessage());
					// A failed read leaves no image instead of a partly filled buffer.
					mImageData = null;
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("facingDirection", mFacingDirection);
		outState.putSerializable("gender", mGender);
		// The photo is too large for the saved state, so it waits in the cache.
		outState.putBoolean("hasImage", mImageData != null);
		// A failed write is only logged while hasImage stays true, so the restore then depends on
		// reading the cache file in onCreate.
		if (mImageData != null) {
			try {
				FileOutputStream out = new FileOutputStream(imageCacheFile());
				out.write(mImageData);
				out.close();
			} catch (IOException e) {
				Log.e("DermaApp", "Image save exception: " + e.getLocalizedMessage());
			}
		}
	}

	// Where the photo waits while the system re-creates this screen.
	private File imageCacheFile() {
		// A fixed name in the app cache directory, so only one review photo is kept and each save
		// replaces the last; it needs an attached activity for getCacheDir.
		return new File(getActivity().getCacheDir(), "review.jpg");
	}
    
	@Override
    public void onAttach(Activity activity) {
	    // Get tracker.
	    Tracker t = ((AppContext) activity.getApplication()).getTracker(AppContext.TrackerName.APP_TRACKER);
	    // Records one screen view with the app tracker each time the fragment is attached.
	    t.setScreenName("Review View");
	    t.send(new HitBuilders.AppViewBuilder().build());

	    super.onAttach(activity);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    View rootView = inflater.inflate(R.layout.fragment_review,
	            container, false);

	    // Buttons
	    buttonNext = (Button)rootView.findViewById(R.id.buttonNext);
	    buttonNext.setOnClickListener(nextButtonOnClickListener);

	    Button buttonRetake = (Button)rootView.findViewById(R.id.buttonRetake);
	    buttonRetake.setOnClickListener(retakeButtonOnClickListener);
	    
	    // image
	    mImageViewPreview = (ImageView)rootView.findViewById(R.id.previewImageView);
	    
	    // decode the preview once the view has been measured
	    ViewTreeObserver observer = mImageViewPreview.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	// Global layout fires on every layout pass; the flag limits decoding to the first
            	// pass, when the view already has its laid-out width and height.
            	if (!mMeasured) {
    		        int width = mImageViewPreview.getWidth();
    		        int height = mImageViewPreview.getHeight();
    		        // Passes the view's on-screen size to Utility along with the photo bytes; the
    		        // bitmap it returns is shown as is.
    		        Bitmap bmp = Utility.decodeSampledBitmapFromByteArray(mImageData, width, height);
    		        mImageViewPreview.setImageBitmap(bmp);
            	    mMeasured = true;
            	}
            }
        });
	    
	    return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
    	// A fragment re-created on the back stack has no view yet.
    	if (mImageViewPreview != null) {
    		// Dropping the bitmap before detach lets its memory be reclaimed; System.gc only
    		// requests a collection and does not force one.
    		mImageViewPreview.setImageBitmap(null);
    	}
    	System.gc();
    	
        super.onDetach();
    }

    // ******************************************************************************************************************
   	// Cookie Handlers
   	// ******************************************************************************************************************
    public static void syncCookiesFromAppCookieManager(String url, DefaultHttpClient httpClient) {
        // Create a basic cookie store to be the collection
        // to be provided to the HttpClient
        BasicCookieStore cookieStore = new BasicCookieStore();
        // A new empty store replaces whatever the client held, so the request carries only cookies
        // copied here.
        httpClient.setCookieStore(cookieStore);

        // Get the Platform cookie store instance
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            RFC2109Spec cookieSpec = new RFC2109Spec();
            // A malformed URL or cookie is swallowed, and the request then goes out with an empty
            // cookie store.
            try
            {
                // Create a cookie object for every cookie found in the
                // Cookie Manager and add to the inspectable list.
                URL parsedURL = new URL(url);
                // CookieManager is asked by host alone and returns every cookie for it in one
                // "name=value; name=value" string, or null.
                String rawCookieHeader = cookieManager.getCookie(parsedURL.getHost());
                // Null means no cookies for this host. Otherwise semicolons become commas, so RFC
                // 2109 parsing reads each pair as its own cookie instead of as attributes of the
                // first; for example "a=1; b=2" becomes "a=1, b=2", two cookies.
                if (rawCookieHeader != null)
                {
                    // Patch up the single value cookie header
                    rawCookieHeader = rawCookieHeader.replace(";", ",");

                    // Fall back to the default port when the URL has no explicit port
                    int parsedURLPort = parsedURL.getPort() == -1 ? parsedURL.getDefaultPort() : parsedURL.getPort();

                    CookieOrigin cookieOrigin = new CookieOrigin(
                            parsedURL.getHost(),
                            parsedURLPort,
                            "/",        // Platform cookie manager does not track path so
                                        // this value would either have to come outside of the
                                        // URL we look up the cookies for or just use the
                                        // Apache client default value.
                            false       // Secure channels are not tracked by the
                                        // platform cookie manager.
                            );

                    // Parse the Cookie manager return
                    List<Cookie> appCookies = cookieSpec.parse(
                            new BasicHeader("set-cookie", rawCookieHeader),
                            cookieOrigin);
                    // Commit each converted cookie to the HttpClient
                    // cookie store
                    cookieStore.addCookies( appCookies.toArray(new Cookie[appCookies.size()]) );
                }
            }
            catch (MalformedURLException mue) {
            	// Something failed trying to parse the URL
            }
            catch (MalformedCookieException mce) {
            	// Something failed trying to parse the Cookie
            }
        }
    }

    /**
     * Writes each client cookie back into the WebView store under the given url, keeping only
     * name, value and domain; path, expiry and the secure flag are not carried over. The upload
     * passes the request host here, not a full URL.
     */
    public static void syncCookiesToAppCookieManager(String url, DefaultHttpClient httpClient) {
        CookieStore clientCookieStore = httpClient.getCookieStore();

        // Get the cookies out of the Apache Cookie Store
        List<Cookie> cookies = clientCookieStore.getCookies();
        // With no cookies at all, neither the cookie manager nor the sync is touched.
        if (cookies.size() >= 1) {
            // Platform Cookie Manager sync instance
            CookieSyncManager syncManager = CookieSyncManager.getInstance();

            // Since we are syncing inside Android we manage each cookie in raw form
            CookieManager appCookieManager = CookieManager.getInstance();
            if (appCookieManager != null) {
                for (Cookie cookie : cookies) {
                    // RFC 2109 parsing can yield a "$Version" entry that is a header attribute,
                    // not a real cookie.
                    if (cookie.getName().equals("$Version")) {
                        continue;
                    }
                    // For a cookie named sid with value 42 and domain host, this builds "sid=42;
                    // Domain=host".
                    String setCookieHeader =
                            cookie.getName() + "=" + cookie.getValue() + "; " +
                            "Domain" + "=" + cookie.getDomain();
                    appCookieManager.setCookie(url, setCookieHeader);
                }
                // Persists the copied cookies so the WebView in ResultsFragment sends them when it
                // loads the next URL.
                syncManager.sync();
            }
        }
    }

	
	// ******************************************************************************************************************
	// Button Handlers
	// ******************************************************************************************************************
    // Send image review page
	private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stays disabled until onPostExecute, so a second tap cannot start a parallel upload.
			buttonNext.setEnabled(false);

			// save image if configured
			if (Constants.SAVE_IMAGE) {
				// Runs on the UI thread before the upload task starts.
				Utility.saveImage(mImageData, getActivity());
			}
			
            // send image data to server
			new ImageUploadTask().execute();
		}
	};
	
	private View.OnClickListener retakeButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// pop back to camera
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Pops only the top entry, returning to the screen that was below this one; the photo
			// bytes are dropped afterwards.
			fm.popBackStack();
			
			mImageData = null;
			System.gc();
		}
	};

	// ******************************************************************************************************************
	// Image Upload
	// ******************************************************************************************************************
	class ImageUploadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built when the task is constructed, so the task must be created while the fragment is
         * attached to an activity.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        String message = null;
        String nextURL = null;
        
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Uploading...");
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @SuppressWarnings("deprecation")
		@Override
        protected Boolean doInBackground(final Void... args) {

            // Starts as failure so every exception path reports an error; only a fully parsed
            // response replaces it with the server's own flag.
            Boolean error = true;
            try
            {
            	// Create raw HTTP POST entity
				DefaultHttpClient httpClient = new DefaultHttpClient();

				// sync cookies
            	CookieSyncManager.getInstance().sync();
				// WebView cookies are flushed and copied first so that the upload runs in the same
				// session as pages loaded in the WebView.
				syncCookiesFromAppCookieManager("https://analyzer.example/skinanalyzer/step2/photoSave", httpClient);

				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost("https://analyzer.example/skinanalyzer/step2/photoSave");

				httpPost.addHeader("Accept" , "*/*");
				httpPost.addHeader("Pragma", "no-cache");
				httpPost.addHeader("Accept-Language", "en-us");

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// The whole photo goes as a Base64 text field, which makes it about a third larger
				// than the raw bytes.
				String file = Base64.encodeBytes(mImageData);
				// Any direction other than LEFT, including null, is sent as RV; likewise any
				// gender other than MALE is sent as F.
				if (mFacingDirection == ImageCaptureFragment.FacingDirection.LEFT) {
					entity.addPart("facing_view", new StringBody("LV"));
				}
				else {
					entity.addPart("facing_view", new StringBody("RV"));
				}
				entity.addPart("skin_image_base64_data", new StringBody(file));
				if (mGender == ImageCaptureFragment.Gender.MALE) {
					entity.addPart("gender", new StringBody("M"));
				}
				else {
					entity.addPart("gender", new StringBody("F"));
				}
				entity.addPart("source", new StringBody("imagingvendor"));

				httpPost.setEntity(entity);

				// Runs on the background thread; network and stream errors fall into the generic
				// catch below.
				HttpResponse response = httpClient.execute(httpPost, localContext);

				URL postURL = new URL("https://analyzer.example/skinanalyzer/step2/photoSave");

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                // Only the first line of the body is read, so the whole JSON object must be on
                // that line or JSONObject throws and the user sees "Invalid response.".
                String sResponse = reader.readLine();
                reader.close();

                // copy cookies
                syncCookiesToAppCookieManager(postURL.getHost(), httpClient);
                // Cookies are copied out of the client's store before its connections are shut
                // down.
                httpClient.getConnectionManager().shutdown();
                
                // getBoolean and getString throw when a key is missing, so error, message and
                // next_url are all required; a missing one gives the generic message even if error
                // was already read.
                JSONObject jsonResponse = new JSONObject(sResponse);
                error = jsonResponse.getBoolean("error");
                message = jsonResponse.getString("message");
                nextURL = jsonResponse.getString("next_url");
            }
            catch (JSONException e) {
            	Log.e("DermaApp", "JSON exception: " + e.getLocalizedMessage());
                message = "Invalid response.";
                error = true;
            }
            catch (Exception e) {
            	Log.e("DermaApp", "Upload exception: " + e.getLocalizedMessage());
                // message stays null on this path, so onPostExecute shows the retry text.
                error = true;
            }

            return error;
        }

        @Override
        protected void onPostExecute(final Boolean error) {
        	// Re-enabled after either outcome so the user can try again; the dialog is dismissed
        	// before the activity check.
        	buttonNext.setEnabled(true);
        	this.dialog.dismiss();
        	// The user left the review screen while the photo was uploading.
        	if (getActivity() == null) {
        		// Without an activity there is nothing to show the alert on and no fragment
        		// manager for the next screen.
        		return;
        	}
            
            // Show alert if upload failed.
            if (error)
            {
                if (message == null) 
                {
                    // Used when the failure came from an exception, since only the JSON paths set
                    // a message.
                    message = "Image could not be uploaded. Please retry.";
                }
                
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
     
                // set title
                alertDialogBuilder.setTitle("Error Uploading Image");
                
                // set dialog message
                alertDialogBuilder
                    .setMessage(message)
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
            // Show web page if upload succeeded.
            else
            {
                // clean up
                mImageData = null;
                // The photo bytes are released only after success; on failure they stay so the
                // user can retry the upload.
                System.gc();

                // load results fragment
                loadResultsFragment( nextURL);
            }
        }
        
		/**
		 * Replaces whatever is in the activity's container and records the change as "results" on
		 * the back stack, so going back returns to this review screen; ResultsFragment's own
		 * buttons pop further, to "capture" or "main".
		 */
		void loadResultsFragment(String urlString) {
		    mFrag = new ResultsFragment(urlString, ResultsFragment.BrowserMode.RESULTS);
	        mFragTransaction = getFragmentManager().beginTransaction();
	        mFragTransaction.replace(R.id.container, mFrag, "results");
	        mFragTransaction.addToBackStack("results");
	        // Commit the transaction, also when the user has left the app meanwhile
	        mFragTransaction.commitAllowingStateLoss();
		}
	}
}
