/*
 * Hosts the app's fragments in one portrait-locked activity: on a fresh start it puts MainFragment
 * in the container as back-stack entry "main", then steers Up and Back through that back stack.
 * WebKit cookie syncing is started and stopped with the activity's resume and pause.
 */
package com.caldalix.skinbetter;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;

public class MainActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Set portrait mode always.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		ActionBar actionBar = getSupportActionBar();
		// Enable the Up button
		actionBar.setHomeButtonEnabled(true);
		
		//WebKit (embedded browser) cookie management.
		CookieSyncManager.createInstance(this);
		
		setContentView(R.layout.activity_main);
		// On re-creation the fragment manager restores the saved stack itself, so adding here
		// again would put a second MainFragment in the container.
		if (savedInstanceState == null) {
			
			FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment());
			// Because the main screen is itself on the back stack, a count of 1 in onBackPressed
			// means only it remains.
			fragTransaction.addToBackStack("main");
			fragTransaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean itemReturn = false;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			FragmentManager manager = getSupportFragmentManager();
			// Pops every entry above the one with id 0, keeping that entry, so the first committed
			// screen is shown again.
			manager.popBackStack(0,0);
			itemReturn = true;
		break;
	    default:
	        itemReturn = super.onOptionsItemSelected(item);
		}
		return itemReturn;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause(){
	    super.onPause();
	    CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onBackPressed(){
		FragmentManager fm = getSupportFragmentManager();
		// With one entry the activity finishes instead of popping to an empty container; with zero
		// entries Back does nothing.
		if(fm.getBackStackEntryCount() == 1){
			finish();
		}else if(fm.getBackStackEntryCount()>1){
			if(isResultsFragmentOnStack()){
				// While a fragment tagged "results" exists, Back pops every entry above the one
				// named "capture" and keeps it.
				fm.popBackStack("capture",0);
			}else{
				super.onBackPressed();
			}
		}
	}
	
	private boolean isResultsFragmentOnStack(){
		Boolean exists = false;
		ResultsFragment rf = (ResultsFragment)getSupportFragmentManager().findFragmentByTag("results");
		if(rf!=null){
			exists = true;
		}
		return exists;
	}
}
