/*
 * Shows a web page in an embedded WebView with previous, next, reload and home buttons, and keeps
 * a progress bar in step with page loading. The URL and a BrowserMode travel in the arguments
 * bundle, so onCreate gets the same values whether the fragment was built with them or re-created
 * by the system. onCreateView wires the buttons and WebView callbacks and then starts the load;
 * the page callbacks update the history buttons and hide the progress bar. Leaving the browser
 * always works by popping the back stack to the entry named "capture" or "main", so those names
 * must match the ones used when those transactions were added.
 */
package com.caldalix.skinbetter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ResultsFragment extends Fragment {

	private WebView mWebViewResults;
	private ProgressBar mProgressBar;
	
	private String mURL;
	
	/**
	 * Picks the home button's icon and target: RESULTS shows a camera icon and returns to the
	 * "capture" entry, while SHOP and EXPERTS show a home icon and return to "main".
	 */
	public enum BrowserMode {
		SHOP, EXPERTS, RESULTS 
	}
	private BrowserMode mBrowserMode;
	
	// The system re-creates the fragment through this constructor and hands back its arguments.
	public ResultsFragment() {
	}

	/**
	 * Sets both the fields and the arguments bundle; the bundle is what survives when the system
	 * re-creates the fragment through the empty constructor.
	 */
	public ResultsFragment(String urlString, BrowserMode mode) {
		mURL = urlString;
		mBrowserMode = mode;
		Bundle args = new Bundle();
		args.putString("url", urlString);
		args.putSerializable("mode", mode);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the arguments instead of keeping the fields lets a re-created instance,
		// whose fields are null, get the same URL and mode.
		mURL = getArguments().getString("url");
		mBrowserMode = (BrowserMode) getArguments().getSerializable("mode");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_results,
				container, false);

		mProgressBar = (ProgressBar)rootView.findViewById(R.id.resultsProgressBar);
    	mProgressBar.setMax(100);

    	ImageButton buttonPrevious = (ImageButton)rootView.findViewById(R.id.imageButtonPrevious);
    	buttonPrevious.setOnClickListener(previousButtonListener);
    	// Both history buttons start disabled because nothing has loaded yet; onPageFinished
    	// enables them from canGoBack and canGoForward.
    	buttonPrevious.setEnabled(false);
    	
    	ImageButton buttonNext = (ImageButton)rootView.findViewById(R.id.imageButtonNext);
    	buttonNext.setOnClickListener(nextButtonListener);
    	buttonNext.setEnabled(false);
    	
    	ImageButton buttonReload = (ImageButton)rootView.findViewById(R.id.imageButtonReload);
    	buttonReload.setOnClickListener(reloadButtonListener);

    	ImageButton buttonHome = (ImageButton)rootView.findViewById(R.id.imageButtonCamera);
    	if ((mBrowserMode == BrowserMode.SHOP) || (mBrowserMode == BrowserMode.EXPERTS)) {
    		buttonHome.setImageResource(R.drawable.button_home);
    	}
    	else {
        	buttonHome.setImageResource(R.drawable.button_camera_browser);
    	}
    	buttonHome.setOnClickListener(homeButtonListener);

    	mWebViewResults = (WebView)rootView.findViewById(R.id.webViewResults);
    	mWebViewResults.getSettings().setJavaScriptEnabled(true);
    	mWebViewResults.setWebChromeClient(new ProgressWebChromeClient());
    	mWebViewResults.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               super.onPageStarted(view, url, favicon);

               Log.d("DermaApp", "URL: " + url);
               // check if we are done with the review page and going back to take another picture
               if (url.indexOf(Constants.URL_CAPTURE_TRIGGER) > 0) {
               	// A URL containing the capture trigger anywhere after its first character means
               	// the web flow wants a new photo, so the bar is reset and hidden and the app
               	// leaves the browser; a match at index 0 does not count.
               	mProgressBar.setProgress(0);
            	mProgressBar.setVisibility(View.GONE);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Flag 0 pops every entry above "capture" and leaves that entry itself on the
                // stack, showing the capture screen again.
                fm.popBackStack("capture", 0);
               }
               else {
                   mProgressBar.setVisibility(View.VISIBLE);
               }
            }
        	@Override 
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		// Persists the cookies the pages set, so the shared CookieManager holds them for
        		// the next upload.
        		CookieSyncManager.getInstance().sync(); 
        		// History is read after every finished page, so the buttons also follow navigation
        		// done through links inside the page.
        		buttonPrevious.setEnabled(mWebViewResults.canGoBack());
        		buttonNext.setEnabled(mWebViewResults.canGoForward());
            	mProgressBar.setProgress(0);
            	mProgressBar.setVisibility(View.GONE);
        	}
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				// Only reports the error; hiding the progress bar is left to onPageFinished.
				Toast.makeText(getActivity(), "Error loading results page: " + description, Toast.LENGTH_LONG).show();
			}
    	});
    	// The load starts only after both clients are set, so the first page's start, progress and
    	// finish callbacks reach them.
    	mWebViewResults.loadUrl(mURL);
    	mProgressBar.setProgress(0);

		return rootView;
    }

	@Override
    public void onAttach(Activity activity) {
	    super.onAttach(activity);

		// hide the action bar
		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		// The host activity must be an ActionBarActivity; the bar stays hidden while this fragment
		// is attached and is shown again in onDetach.
		actionBarActivity.getSupportActionBar().hide();

		
	    // Get tracker.
	    Tracker t = ((AppContext) activity.getApplication()).getTracker(AppContext.TrackerName.APP_TRACKER);
	    // Records one screen view with the app tracker each time the fragment is attached.
	    t.setScreenName("Results View");
	    t.send(new HitBuilders.AppViewBuilder().build());
    }
	
	@Override
	public void onDetach() {
		super.onDetach();

		// show the action bar
		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		actionBarActivity.getSupportActionBar().show();
	}

	private class ProgressWebChromeClient extends WebChromeClient {
	       public void onProgressChanged(WebView view, int newProgress) {
	           // WebView reports progress from 0 to 100, matching the maximum set on the bar in
	           // onCreateView.
	           setProgress(newProgress);
	           super.onProgressChanged(view, newProgress);
	       }
	   }

	public void setProgress(int progress) {
		this.mProgressBar.setProgress(progress);
	}

	// ******************************************************************************************************************
	// Button Handlers
	// ******************************************************************************************************************
	private View.OnClickListener previousButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
        	if (mWebViewResults.canGoBack()) {
            	mWebViewResults.goBack();
        	}
		}
	};

	private View.OnClickListener nextButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
        	if (mWebViewResults.canGoForward()) {
            	mWebViewResults.goForward();
        	}
		}
	};

	private View.OnClickListener reloadButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
        	mWebViewResults.reload();
		}
	};

	private View.OnClickListener homeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    // Unlike the capture trigger in onPageStarted, this choice follows the mode the
		    // fragment was built with.
		    if (mBrowserMode == BrowserMode.RESULTS) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack("capture", 0);
           }
		    else {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack("main", 0);
           }
		}
	};

}
