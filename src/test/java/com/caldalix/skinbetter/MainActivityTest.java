/*
 * Checks that a freshly set-up MainActivity puts MainFragment in its container. It also checks
 * that the three buttons show the labels Shop, Analyze your skin and Experts.
 */
package com.caldalix.skinbetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsMainScreenWithItsButtons() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup runs create through resume, so the fragment's view exists for findViewById.
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof MainFragment);
		assertEquals("Shop", ((Button) shown.getView().findViewById(R.id.buttonShop)).getText().toString());
		assertEquals("Analyze your skin", ((Button) shown.getView().findViewById(R.id.buttonAnalyzeYourSkin)).getText().toString());
		assertEquals("Experts", ((Button) shown.getView().findViewById(R.id.buttonExperts)).getText().toString());
	}
}
