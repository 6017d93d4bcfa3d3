/*
 * Shows two slide-in buttons for picking a gender and, on a tap, swaps in an ImageCaptureFragment
 * carrying that choice and pushes this screen onto the back stack. A transitioningFragment flag
 * ignores further taps once a swap has started; onAttach and onCreateView clear it, so the buttons
 * work again when this screen returns.
 */
package com.caldalix.skinbetter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GenderFragment extends Fragment {
	
	FragmentTransaction fragTransaction;
	ImageCaptureFragment frag;
	/**
	 * Set true when a tap starts a transaction and false when the fragment attaches or rebuilds
	 * its view.
	 */
	Boolean transitioningFragment;
	
	@Override
	 public void onAttach(Activity act){
	  // Sends a screen-view hit each time the fragment attaches to an activity.
	  Tracker t = ((AppContext) act.getApplication()).getTracker(
	        AppContext.TrackerName.APP_TRACKER);
	    t.setScreenName("Gender Selection");
	    t.send(new HitBuilders.AppViewBuilder().build());
	    
	    transitioningFragment = false;

	  super.onAttach(act);
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inflates the fragment rootview
		transitioningFragment = false;
		View rootView = inflater
				.inflate(R.layout.fragment_gender, container, false);
		Button buttonMale = (Button) rootView.findViewById(R.id.buttonMale);
		Animation imgAnim = AnimationUtils.loadAnimation(
				this.getActivity(), R.anim.slide_button_in_left);
		buttonMale.startAnimation(imgAnim);
		// capture the button click
		buttonMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// only respond if not currently transitioning
				if(transitioningFragment == false)
					loadImageCaptureFragment(ImageCaptureFragment.Gender.MALE);
			}
		});
		Button buttonFemale = (Button) rootView.findViewById(R.id.buttonFemale);
		Animation imgAnim2 = AnimationUtils.loadAnimation(
				this.getActivity(), R.anim.slide_button_in_right);
		buttonFemale.startAnimation(imgAnim2);
		// capture the button click
		buttonFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// only respond if not currently transitioning
				if(transitioningFragment == false)
					loadImageCaptureFragment(ImageCaptureFragment.Gender.FEMALE);
			}
		});
		return rootView;
	}
	
	/**
	 * Raises the flag before building the transaction, so a second tap before the replace takes
	 * effect does nothing. The gender goes in through a setter before commit, not an arguments
	 * bundle.
	 */
	private void loadImageCaptureFragment(ImageCaptureFragment.Gender genderValue){
		// set transition boolean
		transitioningFragment = true;

		// load next fragment
		frag = new ImageCaptureFragment();
		// set the gender
		frag.setGender(genderValue);

		// do transaction to push old fragment to back stack
		fragTransaction = this.getFragmentManager()
				.beginTransaction();
		fragTransaction.replace(R.id.container, frag);
		// Back pops this entry, which rebuilds this fragment's view and so clears the flag.
		fragTransaction.addToBackStack("capture");
		fragTransaction.commit();
	}
}
