/*
 * Drives MainActivity end to end against a local HTTPS analyzer server that is started fresh
 * before each test and stopped after it. Photos are taken through CaptureTest's helpers and
 * uploaded with Next. The tests then check the ResultsFragment's WebView, buttons, cookies and
 * back, up and home navigation. The helpers chain together: review takes the photo and upload
 * presses Next and waits for results. nextHeldBack presses Next with a paused AsyncTask executor
 * in place, so a test can recreate or leave the activity before the upload finishes.
 */
package com.caldalix.skinbetter;

import static com.caldalix.skinbetter.CaptureTest.addCamera;
import static com.caldalix.skinbetter.CaptureTest.awayWhileItEnds;
import static com.caldalix.skinbetter.CaptureTest.drawableRes;
import static com.caldalix.skinbetter.CaptureTest.holdBackground;
import static com.caldalix.skinbetter.CaptureTest.jpeg;
import static com.caldalix.skinbetter.CaptureTest.openCapture;
import static com.caldalix.skinbetter.CaptureTest.shown;
import static com.caldalix.skinbetter.CaptureTest.takePhoto;
import static com.caldalix.skinbetter.CaptureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import analyzer.AnalyzerServer;

/**
 * Upload to the analyzer stand-in (analyzer.example is this machine, see src/test/hosts), the
 * results browser, shop and experts, and navigation.
 */
@RunWith(ApacheHttpTestRunner.class)
@Config(shadows = CaptureTest.PictureCamera.class)
public class BrowserTest {

	HttpServer analyzer;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start() throws Exception {
		// Port 443 is the default HTTPS port, so the app's https URLs, which name no port, reach
		// this server.
		analyzer = AnalyzerServer.start(443, System.getProperty("javax.net.ssl.trustStore"));
		// The back camera is declared before the activity is built, so it exists when the capture
		// screen looks for cameras.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopAnalyzer() {
		// stop(0) closes at once without waiting for exchanges in progress, freeing the port for
		// the next test's server.
		analyzer.stop(0);
	}

	/**
	 * Always the male button, so the page checks below expect Gender: M.
	 */
	ReviewFragment review(byte[] photo) throws Exception {
		return takePhoto(activity, openCapture(activity, R.id.buttonMale), photo);
	}

	/** Next on the review screen, then the results browser that opens. */
	ResultsFragment upload(ReviewFragment review) throws Exception {
		review.buttonNext.performClick();
		// The upload ends on a background thread, so this polls for the results tag. shown then
		// idles the main looper and returns the container's fragment.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("results") != null);
		return (ResultsFragment) shown(activity);
	}

	/** Next on the review screen, with the upload held back until the returned executor runs it. */
	static PausedExecutorService nextHeldBack(ReviewFragment review) {
		// The executor is installed before the click, so the upload's AsyncTask queues here
		// instead of running.
		PausedExecutorService background = holdBackground();
		review.buttonNext.performClick();
		return background;
	}

	static WebView webView(ResultsFragment results) {
		return (WebView) results.getView().findViewById(R.id.webViewResults);
	}

	/** The page that the results browser loaded, fetched from the stand-in. */
	static String page(ResultsFragment results) throws Exception {
		// The URL is reopened directly over HTTPS. Under Robolectric the WebView fetches nothing
		// itself, so this is how a test reads the page the server built.
		try (InputStream in = new URL(shadowOf(webView(results)).getLastLoadedUrl()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void click(ResultsFragment results, int button) {
		results.getView().findViewById(button).performClick();
	}

	@Test
	public void nextUploadsThePhotoAndOpensItsResults() throws Exception {
		ReviewFragment review = review(jpeg(6));
		review.buttonNext.performClick();
		// Checked straight after the click, before anything lets the upload finish: Next stays
		// disabled while the upload runs.
		assertFalse(review.buttonNext.isEnabled());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		ResultsFragment results = upload(review);
		assertFalse(progress.isShowing());
		String url = shadowOf(webView(results)).getLastLoadedUrl();
		// The results URL carries the upload's id after id=, which the cookie check below reuses.
		assertTrue(url, url.startsWith("https://analyzer.example/skinanalyzer/step3/results?id="));
		// The stand-in's page names the parts that reached it.
		String page = page(results);
		// 400 x 600 shows that the 600x400 JPEG with EXIF orientation 6 arrived at the server
		// already turned upright.
		assertTrue(page, page.contains("Gender: M") && page.contains("Facing view: LV") && page.contains("Photo: 400 x 600"));
		// The stand-in's session cookie reached the WebView's cookies.
		String id = url.substring(url.indexOf("id=") + 3);
		assertTrue(CookieManager.getInstance().getCookie("https://analyzer.example/").contains("session=" + id));
	}

	@Test
	public void recreatedMidUploadTheReviewKeepsItsPhotoAndUploadsIt() throws Exception {
		ReviewFragment review = review(jpeg(6));
		PausedExecutorService background = nextHeldBack(review);
		// The system re-creates the screens while the photo uploads; the upload ends after that.
		activity = controller.recreate().get();
		// runAll ends the held upload only after the recreation, so its result arrives while the
		// new activity is showing.
		background.runAll();
		// A new ReviewFragment instance is shown after the late upload, and it still holds the
		// photo for a second upload.
		ReviewFragment restored = (ReviewFragment) shown(activity);
		assertNotSame(review, restored);

		// Undoes the override that nextHeldBack installed, so upload's wait can see the second
		// upload finish.
		ShadowPausedAsyncTask.overrideExecutor(null);
		String page = page(upload(restored));
		assertTrue(page, page.contains("Gender: M") && page.contains("Facing view: LV") && page.contains("Photo: 400 x 600"));
		// The activity is recreated once more on the results screen and then goes back. The
		// capture screen must still show the male left mask, so the gender survives both
		// recreations.
		activity = controller.recreate().get();
		activity.onBackPressed();
		assertEquals(R.drawable.mask_male_left, drawableRes(((ImageCaptureFragment) shown(activity)).mMaskImageView));
	}

	@Test
	public void uploadEndingWhileAwayOpensItsResultsOnReturn() throws Exception {
		// awayWhileItEnds pauses, stops and saves state, runs the held upload, then starts and
		// resumes the activity. The results must be on screen once it is back.
		awayWhileItEnds(controller, nextHeldBack(review(jpeg(6))));
		assertTrue(shown(activity) instanceof ResultsFragment);
	}

	@Test
	public void webViewCookiesGoWithTheUpload() {
		// The cookie is set on the site root. syncCookiesFromAppCookieManager is given a deeper
		// path on the same host and must still copy the cookie into the Apache client.
		CookieManager.getInstance().setCookie("https://analyzer.example/", "session=abc");
		DefaultHttpClient client = new DefaultHttpClient();
		ReviewFragment.syncCookiesFromAppCookieManager("https://analyzer.example/skinanalyzer/step2/photoSave", client);
		Cookie cookie = client.getCookieStore().getCookies().get(0);
		assertEquals("session", cookie.getName());
		assertEquals("abc", cookie.getValue());
		assertEquals("analyzer.example", cookie.getDomain());
	}

	@Test
	public void failedUploadShowsAnAlertAndNextWorksAgain() throws Exception {
		// These bytes are not a JPEG. The upload reaches the server and is refused, and the alert
		// text differs from the one shown when the server cannot be reached.
		ReviewFragment review = review("no photo".getBytes(StandardCharsets.US_ASCII));

		review.buttonNext.performClick();
		// Next becoming enabled again marks the end of the failed upload.
		waitFor(() -> review.buttonNext.isEnabled());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The photo is no image", shadowOf(alert).getMessage().toString());
		alert.dismiss();

		// With the server stopped, the second attempt fails to connect and the generic retry
		// message is shown instead.
		analyzer.stop(0);
		review.buttonNext.performClick();
		waitFor(() -> review.buttonNext.isEnabled());
		assertEquals("Image could not be uploaded. Please retry.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resultsBrowserButtonsAndReturnsToCapture() throws Exception {
		ResultsFragment results = upload(review(jpeg(6)));
		// The action bar is hidden while the results browser shows and visible again on the
		// capture screen.
		assertFalse(activity.getSupportActionBar().isShowing());
		ShadowWebView web = shadowOf(webView(results));
		// Two pages visited: back is possible.
		web.pushEntryToHistory(web.getLastLoadedUrl());
		web.pushEntryToHistory("https://analyzer.example/skinanalyzer/step3/more");
		web.performSuccessfulPageLoadClientCallbacks();
		click(results, R.id.imageButtonPrevious);
		assertEquals(1, web.getGoBackInvocations());
		web.performSuccessfulPageLoadClientCallbacks();
		click(results, R.id.imageButtonNext);
		assertEquals(1, web.getGoForwardInvocations());
		click(results, R.id.imageButtonReload);
		assertEquals(1, web.getReloadInvocations());

		// The page's link to take another photo.
		web.getWebViewClient().onPageStarted(webView(results), "https://analyzer.example/skinanalyzer/step1", null);
		ImageCaptureFragment capture = (ImageCaptureFragment) shown(activity);
		assertTrue(activity.getSupportActionBar().isShowing());

		// A second photo from that capture screen. This time the camera button leads back to
		// capture rather than home.
		results = upload(takePhoto(activity, capture, jpeg(6)));
		click(results, R.id.imageButtonCamera);
		assertTrue(shown(activity) instanceof ImageCaptureFragment);
	}

	@Test
	public void shopAndExpertsOpenTheBrowserAndHomeReturnsToMain() {
		// Shop opens the browser in home mode: the camera button shows the home drawable and leads
		// back to MainFragment.
		shown(activity).getView().findViewById(R.id.buttonShop).performClick();
		ResultsFragment shop = (ResultsFragment) shown(activity);
		assertEquals("http://brand.example/shop.html", shadowOf(webView(shop)).getLastLoadedUrl());
		ImageButton home = (ImageButton) shop.getView().findViewById(R.id.imageButtonCamera);
		assertEquals(R.drawable.button_home, drawableRes(home));
		home.performClick();
		assertTrue(shown(activity) instanceof MainFragment);

		// Experts opens the browser on the Constants URL with the same home behaviour.
		shown(activity).getView().findViewById(R.id.buttonExperts).performClick();
		ResultsFragment experts = (ResultsFragment) shown(activity);
		assertEquals(Constants.URL_EXPERTS, shadowOf(webView(experts)).getLastLoadedUrl());
		click(experts, R.id.imageButtonCamera);
		assertTrue(shown(activity) instanceof MainFragment);
	}

	@Test
	public void recreatedBrowserKeepsItsPageAndMode() {
		shown(activity).getView().findViewById(R.id.buttonShop).performClick();
		// Both the shop page and the home drawable must come back after recreation.
		activity = controller.recreate().get();
		ResultsFragment shop = (ResultsFragment) shown(activity);
		assertEquals("http://brand.example/shop.html", shadowOf(webView(shop)).getLastLoadedUrl());
		assertEquals(R.drawable.button_home, drawableRes((ImageButton) shop.getView().findViewById(R.id.imageButtonCamera)));
	}

	@Test
	public void backAndUpNavigate() throws Exception {
		upload(review(jpeg(6)));
		// Back from results goes to capture. Up, sent as android.R.id.home, goes to the main
		// screen. Back on the main screen finishes the activity.
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof ImageCaptureFragment);

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(shown(activity) instanceof MainFragment);

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
