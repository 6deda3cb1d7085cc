/*
 * Provides a fragment with static content only. newInstance creates it without arguments, and
 * onCreateView inflates fragment_default_media_player with a null parent, so the fragment manager
 * does the attaching. It keeps no fields, so re-creation needs no saved state.
 */
package com.jalrevik.android.app.client.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.BaseFragment;

public final class DefaultMediaPlayerFragment extends BaseFragment {

    // --- STATIC ATTRIBUTES

    public static final String TAG = "JalrevikDefaultMediaPlayerFragment";

    // --- CONSTRUCTORS AND INITIALIZERS

    public static DefaultMediaPlayerFragment newInstance() {
        return new DefaultMediaPlayerFragment();
    }

    // --- BUSINESS METHODS

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null instead of container means the inflated view is returned unattached.
        return inflater.inflate(R.layout.fragment_default_media_player, null);
	}	    

}
