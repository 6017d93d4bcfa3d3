/*
 * Shows the tips layout as a dialog fragment whose close button dismisses it.
 */
package com.caldalix.skinbetter;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The capture screen's tips for a good photo, in a scrolling text under a title.
 */
public class TipsDialog extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_tips, container, false);
		rootView.findViewById(R.id.buttonCloseTips).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing also removes the fragment from its manager, so a later lookup by the
				// tag it was shown under finds nothing.
				dismiss();
			}
		});
		return rootView;
	}
}
