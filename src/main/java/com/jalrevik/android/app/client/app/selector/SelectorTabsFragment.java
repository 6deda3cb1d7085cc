/*
 * Hosts a tab strip in a fragment and fills it according to a selector type: three source tabs for
 * Constants.MEDIA_SOURCE, or one local players tab for Constants.MEDIA_PLAYER. The type comes from
 * newInstance's arguments, or after recreation from the saved state along with the selected tab
 * index. onActivityCreated resolves both, builds the tabs through TabsManager, selects the
 * remembered tab and sets each tab's background by hand. onCreateView must run first, since it
 * creates the TabHost and TabsManager used there, and later refresh clicks and back presses go to
 * TabsManager.
 */
package com.jalrevik.android.app.client.app.selector;

import com.jalrevik.android.app.common.conf.Constants;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleButtonPressCallback;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.base.BaseFragment;
import com.jalrevik.android.app.client.ui.TabsManager;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

@SuppressWarnings("deprecation")
public final class SelectorTabsFragment extends BaseFragment implements HandleButtonPressCallback {
	
	public static final String  TAG              = "JalrevikSelectorTabsFragment";
    
	/**
	 * -1 means no type yet; onActivityCreated throws if it is still -1 after reading the saved
	 * state or the arguments.
	 */
	private int                 selectorType     = -1;
	/**
	 * Index of the tab to select once the view is built; it stays 0 unless restored from saved
	 * state, so a new fragment opens on the first tab.
	 */
	private int                 currentTab       = 0;
	
	private TabHost             tabHost;
	private TabsManager         tabsManager;
	
	//
	// constructors
	//
	
	public SelectorTabsFragment() {
	}
	
	/**
	 * The value set here is lost if the framework recreates the fragment, because recreation uses
	 * the public no-argument constructor; only the argument bundle written in newInstance
	 * survives.
	 */
	private SelectorTabsFragment(final int selectorType) {
		this.selectorType = selectorType;
	}
	
	public static SelectorTabsFragment newInstance(final int selectorType) {
		
		final SelectorTabsFragment fragment = new SelectorTabsFragment(selectorType);
    	
		final Bundle args = new Bundle();
        // Key must match the one read in initFragmentState.
        args.putInt("selectorType", selectorType);
        fragment.setArguments(args);
        
        return fragment;
	}
	
    //
    // Fragment overrides
    //
	
	@Override
	public void onAttach(final Activity activity) {
		
		super.onAttach(activity);
		
		// necessary to guarantee that the parent is an instance of the callback
		if (!(activity instanceof SelectorActivityCallback)) {
			throw new ClassCastException(activity + " is not an instance of SelectorActivityCallback");
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework does not call onPrepareOptionsMenu or onOptionsItemSelected
		// below for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        
		final View root = inflater.inflate(R.layout.fragment_selector_tabs, null);
        
		tabHost = (TabHost) root.findViewById(android.R.id.tabhost);
        // Required for a TabHost used outside a TabActivity, and it must run before initSourceTabs
        // or initPlayerTabs add any tab spec.
        tabHost.setup();
        // R.id.realtabcontent is the container id TabsManager receives for the tab fragments.
        tabsManager = new TabsManager(getActivity(), tabHost, R.id.realtabcontent);
        
        return root;
	}
	
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
    	
    	super.onActivityCreated(savedInstanceState);
    	
    	final FragmentActivity activity = getActivity();
		
		boolean isStateInited = false;
		
		// Try to init from saved state, then try to init from bundle arguments
		if (savedInstanceState != null) {
			// If either key is missing, the exception leaves isStateInited false and the arguments
			// are used instead; currentTab then stays 0, because it is read last.
			try {
				reInitFragmentState(savedInstanceState);
				
				isStateInited = true;
				
			} catch (final Exception e) {
				Log.w("Jalrevik-Client", "SelectorTabsFragment.onActivityCreated - unable to re-init state", e);
			}
		}
		
		// If we get here and the state has not been initialized
		// it means that we have a brand new fragment, initialize from scratch
		
		if (!isStateInited) {
			try {
				initFragmentState();
			} catch (final Exception e) {
				Log.e("Jalrevik-Client", "SelectorTabsFragment.onActivityCreated - an error occurred trying to init the fragment state", e);
				
				// On failure the host activity finishes with RESULT_CANCELED, and the method
				// returns before any tab is built.
				ToastUtils.showToastShort(4, activity, getString(R.string.default_error_text));
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				return;
			}
		}
		
        // Reached when neither the saved state nor the arguments supplied a type, for example when
        // getArguments() returns null.
        if (selectorType == -1) {
        	throw new IllegalStateException("No selector type specified, selectorType: " + selectorType);
        }
        
        final Resources res = getResources();
        
        // call initTabs depending on the selector type
        switch (selectorType) {
        	// A type matching neither case leaves the switch without adding any tab.
        	case Constants.MEDIA_SOURCE:
        		initSourceTabs(res);
        		break;
        		
        	case Constants.MEDIA_PLAYER:
        		initPlayerTabs(res);
        		break;
        }
        
        tabsManager.setListenerEnabled(true);
        
        final TabWidget tw = tabHost.getTabWidget();
        
        // Hides the strip under the tab row; the on and off backgrounds set below mark the
        // selected tab instead.
        tw.setStripEnabled(false);
            
        // getChildTabViewAt returns null for an index with no tab, so with the one-tab player
        // selector tab2 and tab3 are null, hence each guarded background call.
        final View tab1 = tw.getChildTabViewAt(0);
        final View tab2 = tw.getChildTabViewAt(1);
        final View tab3 = tw.getChildTabViewAt(2);
        
        // select the restored tab, falling back to local
        switch (currentTab) {
        	// Example: rotating while the remote sources tab is shown saves currentTab 1; on
        	// recreation this case selects index 1, passes the matching tag to TabsManager and
        	// lights only the second tab.
        	case 1:
        		tabHost.setCurrentTab(1);
        		
        		if (selectorType == Constants.MEDIA_SOURCE) {
        			// Tags passed to onTabChanged must equal the tags given to newTabSpec in
        			// initSourceTabs and initPlayerTabs.
        			tabsManager.onTabChanged("JalrevikSelectorTabRemoteSourcesFragment");
        		}
        		
        		if (tab1 != null) {
        			tab1.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
        		}
        		if (tab2 != null) {
        			tab2.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_on));
        		}
        		if (tab3 != null) {
        			tab3.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
        		}
        		break;
        		
        	case 2:
        		tabHost.setCurrentTab(2);
        		
        		if (selectorType == Constants.MEDIA_SOURCE) {
        			tabsManager.onTabChanged("JalrevikSelectorTabChannelSourcesFragment");
        		}
        		
        		if (tab1 != null) {
        			tab1.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
        		}
        		if (tab2 != null) {
        			tab2.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
        		}
        		if (tab3 != null) {
        			tab3.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_on));
        		}
        		break;
        		
        	case 0:
        	// Any index other than 1 or 2 lands here and selects the first tab.
        	default:
        		tabHost.setCurrentTab(0);
        		
        		if (selectorType == Constants.MEDIA_SOURCE) {
        			tabsManager.onTabChanged("JalrevikSelectorTabLocalSourcesFragment");
        		} else {
        			tabsManager.onTabChanged("JalrevikSelectorTabLocalPlayersFragment");
        		}
        		
        		if (tab1 != null) {
        			tab1.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_on));
        		}
        		if (tab2 != null) {
        			tab2.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
        		}
        		if (tab3 != null) {
        			tab3.setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
        		}
        		break;
        }
    }
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		// Refresh is always shown; the connections item only appears once credentials are
		// validated.
		menu.findItem(R.id.menu_refresh).setVisible(true);
		
		if (!PreferencesUtils.isCredentialsValidated(getActivity())) {
			menu.findItem(R.id.menu_connections).setVisible(false);
		} else {
			menu.findItem(R.id.menu_connections).setVisible(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Refresh goes to TabsManager, and every other item falls back to the superclass.
				handleRefresh();
				handled = true;
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Keys must match those checked in reInitFragmentState, which rejects the bundle if either
		// one is absent.
		outState.putInt("selectorType", selectorType);
		outState.putInt("currentTab", getCurrentTab());
	}
	
	//
	// interface implementations
	//
	
	public int getSelectorType() {
		return selectorType;
	}
	
	public int getCurrentTab() {
		// Until onCreateView creates the TabHost this returns the stored index, so saving state
		// before then keeps a restored tab instead of resetting it.
		return tabHost == null ? currentTab : tabHost.getCurrentTab();
	}
	
	@Override
	public boolean handleBackButtonPress() {
		// The result comes from TabsManager; tabsManager is only set once onCreateView has run.
		return tabsManager.handleBackButtonPress();
	}
	
	//
	// helper methods
	//
	
	private void handleRefresh() {
		tabsManager.handleRefresh();
	}
    
    /**
	 * This method initialises all the fragment instance state. Called the first time the fragment is created AND attached.
	 * 
	 * @throws Exception
	 */
	private void initFragmentState() throws Exception {
		
		final Bundle bundle = getArguments();
		
		if (bundle != null) {
			// Bundle.getInt returns 0 for an absent key, while with no bundle at all selectorType
			// stays -1.
			selectorType = bundle.getInt("selectorType");
		}
	}
	
	/**
	 * This method re-initialises the fragment instance state from the savedInstanceState. Called if the fragment has been
	 * detached at some point in its life and is now re-attached.
	 * 
	 * @param savedInstanceState
	 * @throws Exception
	 */
	private void reInitFragmentState(final Bundle savedInstanceState) throws Exception {
		
		if (!savedInstanceState.containsKey("selectorType")) {
			throw new Exception("Saved state missing: selectorType");
		}
		
		selectorType = savedInstanceState.getInt("selectorType");
		
		if (!savedInstanceState.containsKey("currentTab")) {
			throw new Exception("Saved state missing: currentTab");
		}
		
		currentTab = savedInstanceState.getInt("currentTab");
	}
	
	private void initSourceTabs(final Resources res) {
		
		// The order of the addTab calls fixes the indexes 0, 1 and 2 that currentTab and the
		// selection switch in onActivityCreated rely on.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("JalrevikSelectorTabLocalSourcesFragment");
		tabSpec.setIndicator(getString(R.string.selector_tab_local_sources_text), res.getDrawable(R.drawable.tab_local));
		tabsManager.addTab(tabSpec, SelectorTabLocalSourcesFragment.class, new Bundle());
		
		tabSpec = tabHost.newTabSpec("JalrevikSelectorTabRemoteSourcesFragment");
		tabSpec.setIndicator(getString(R.string.selector_tab_remote_sources_text), res.getDrawable(R.drawable.tab_remote));
		tabsManager.addTab(tabSpec, SelectorTabRemoteSourcesFragment.class, new Bundle());
		
		tabSpec = tabHost.newTabSpec("JalrevikSelectorTabChannelSourcesFragment");
		tabSpec.setIndicator(getString(R.string.selector_tab_channel_sources_text), res.getDrawable(R.drawable.tab_channels));
		tabsManager.addTab(tabSpec, SelectorTabChannelSourcesFragment.class, new Bundle());
	}
	
	private void initPlayerTabs(final Resources res) {
		
		// Only one tab is added, so the player selector has only index 0.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("JalrevikSelectorTabLocalPlayersFragment");
		tabSpec.setIndicator(getString(R.string.selector_tab_local_players_text), res.getDrawable(R.drawable.tab_local));
		tabsManager.addTab(tabSpec, SelectorTabLocalPlayersFragment.class, new Bundle());
	}
}
