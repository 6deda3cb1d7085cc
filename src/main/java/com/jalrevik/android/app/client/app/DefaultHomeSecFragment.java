/*
 * Provides a fragment with static content only. newInstance creates it without arguments, and
 * onCreateView inflates fragment_default_home_sec with a null parent, leaving the attaching to the
 * fragment manager. It keeps no fields, so there is nothing to save or restore.
 */
package com.jalrevik.android.app.client.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.BaseFragment;

public final class DefaultHomeSecFragment extends BaseFragment {

    // --- STATIC ATTRIBUTES

    public static final String TAG = "JalrevikDefaultHomeSecFragment";

    // --- CONSTRUCTORS AND INITIALIZERS

    public static DefaultHomeSecFragment newInstance() {
        return new DefaultHomeSecFragment();
    }

    // --- BUSINESS METHODS

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null instead of container means the inflated view is returned unattached.
        return inflater.inflate(R.layout.fragment_default_home_sec, null);
	}	    

}
