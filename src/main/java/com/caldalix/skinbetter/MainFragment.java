/*
 * Landing screen: fades in the steps image, title and description and slides in three buttons,
 * each of which replaces the activity's container with another screen and adds it to the back
 * stack under its own name. The transitioningFragment flag lets only the first button click start
 * a transaction; it is cleared each time the view is rebuilt, such as on returning here through
 * the back stack. Attaching reports a screen view to analytics, and resuming syncs WebView
 * cookies.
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
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainFragment extends Fragment {
	
	@Override
	public void onAttach(Activity activity) {
	    Tracker t = ((AppContext)activity.getApplication()).getTracker(AppContext.TrackerName.APP_TRACKER);
	    t.setScreenName("Main View");
    	t.send(new HitBuilders.AppViewBuilder().build());
	    super.onAttach(activity);
	 }

	/**
	 * Boxed, but onCreateView sets it before any listener can read it, so clicks never see null.
	 */
	Boolean transitioningFragment;
	Fragment frag;
	FragmentTransaction fragTransaction;
	
	@Override
	public void onResume() {
		super.onResume();
		//Sync the WebView Cookies
		CookieSyncManager.getInstance().sync();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Cleared on every view rebuild, so the buttons work again after the user comes back to
		// this screen.
		transitioningFragment = false;
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		
		ImageView stepImage = (ImageView)rootView.findViewById(R.id.stepsImageView);
		// Each view loads its own Animation instance, so the three fades and three slides run
		// independently.
		Animation stepImageAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		stepImage.startAnimation(stepImageAnim);
		
		//Fade in the title
		TextView imageTitle = (TextView)rootView.findViewById(R.id.textTitle);
		Animation titleImageAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		imageTitle.startAnimation(titleImageAnim);
		
		TextView imageDescriptionOne = (TextView)rootView.findViewById(R.id.textDescription_part_1);
		Animation descImageAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		imageDescriptionOne.startAnimation(descImageAnim);
		
		//Shop button.
		Button shopButton = (Button)rootView.findViewById(R.id.buttonShop);
		Animation buttonShopAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_button_in_left);
		shopButton.startAnimation(buttonShopAnim);
		shopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored once a transition has started, so a double tap does not commit two
				// transactions.
				if(!transitioningFragment){
				 	loadShopFragment();
				}
			}
		});
		
		Button analyzeButton = (Button)rootView.findViewById(R.id.buttonAnalyzeYourSkin);
		Animation buttonAnalyzeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_button_in_right);
		analyzeButton.startAnimation(buttonAnalyzeAnim);
		analyzeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!transitioningFragment){
					loadGenderFragment();
				}
			}
		});
		
		Button expertsButton = (Button)rootView.findViewById(R.id.buttonExperts);
		Animation buttonExpertsAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_button_in_left);
		expertsButton.startAnimation(buttonExpertsAnim);
		expertsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!transitioningFragment){
					 loadExpertsFragment();
				}
			}
		});
		return rootView;
	}

	private void loadGenderFragment(){
		// Set before the transaction so any further click from the still-visible view is ignored.
		transitioningFragment = true;
		frag = new GenderFragment();		
		fragTransaction = getFragmentManager().beginTransaction();
		// The four animations are, in order, enter, exit, pop-enter and pop-exit.
		fragTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		fragTransaction.replace(R.id.container, frag);
		// Back-stack names let MainActivity pop to a screen by name.
		fragTransaction.addToBackStack("gender");
		fragTransaction.commit();
	}
	
	private void loadShopFragment(){
		transitioningFragment = true;
		// Shop and experts each load their own page in their own BrowserMode. Unlike the gender
		// screen, they use no custom animations.
		frag = new ResultsFragment("http://brand.example/shop.html", ResultsFragment.BrowserMode.SHOP);		
		fragTransaction = getFragmentManager().beginTransaction();
		fragTransaction.replace(R.id.container, frag);
		fragTransaction.addToBackStack("shop");
		fragTransaction.commit();
	}
	
	private void loadExpertsFragment(){
		transitioningFragment = true;
		// Same pattern as the shop screen, with the experts address and mode.
		frag = new ResultsFragment(Constants.URL_EXPERTS, ResultsFragment.BrowserMode.EXPERTS);		
		fragTransaction = getFragmentManager().beginTransaction();
		fragTransaction.replace(R.id.container, frag);
		fragTransaction.addToBackStack("experts");
		fragTransaction.commit();
	}
	
}
