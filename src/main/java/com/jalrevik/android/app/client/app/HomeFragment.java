/*
 * Shows a three-row home list for media source, media player and content, plus a secondary pane on
 * wide layouts whose fragment follows the current selection. Each refresh pulls state from the
 * host activity through HomeActivityCallback in a fixed order: refreshState copies the selector,
 * source and player states and devices and sets change flags; refreshSecFragment picks a fragment
 * for the secondary pane; refreshUI updates row devices, enabled rows and which content row is
 * shown. Row clicks either swap the secondary pane in place or, on single-pane layouts, start
 * selector or browser activities for a result. Selector results come back in onActivityResult and
 * go to the host through SelectorActivityCallback, so the host must implement both interfaces,
 * which onAttach enforces.
 */
package com.jalrevik.android.app.client.app;

import com.jalrevik.android.app.common.conf.Constants;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HomeActivityCallback;
import com.jalrevik.android.app.client.app.callback.HomeFragmentCallback;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.app.selector.SelectorTabsFragment;
import com.jalrevik.android.app.client.base.BaseListFragment;
import com.jalrevik.android.app.client.common.MediaSourcePlayerPair;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.client.ui.list.home.HomeMainArrayAdapter;
import com.jalrevik.android.app.client.ui.list.home.HomeMainListRow;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selection state it last read from the host in fields, so refreshSecFragment can
 * compare against the previous refresh. These fields are filled only by refreshState and are not
 * written to the saved instance state, so a recreated fragment starts with nulls and, in dual
 * pane, replaces the secondary pane on its first refresh.
 */
public final class HomeFragment extends BaseListFragment implements
        HomeFragmentCallback {
    
    /**
     * Public tag constant; the fragment transactions in this class use their own literal tags, not
     * this one.
     */
    public static final String TAG = "JalrevikHomeFragment";
    
    /**
     * Adapter for the visible rows: positions 0, 1 and 2 are source, player and content, and rows
     * are enabled or disabled by index through addDisabledRowIndex and removeDisabledRowIndex.
     */
    private HomeMainArrayAdapter listAdapter;
    /**
     * All four rows, built once by initListAdapter; only three of them are in the adapter at any
     * time.
     */
    private HomeMainListRow[] allListRows;
    /**
     * Content row shown for every selector state except LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER;
     * refreshUI swaps it with the indirect row at position 2.
     */
    private HomeMainListRow directlyPlayableContentRow;
    private HomeMainListRow indirectlyPlayableContentRow;
    
    // Fragment
    private Fragment currentFragment;
    
    // UI State
    private HomeActivityCallback.MEDIA_DEVICE_SELECTOR_STATE selectorState;
    /**
     * Together with playerState, this picks the case in refreshSecFragment, and refreshUI uses
     * both to enable rows.
     */
    private HomeActivityCallback.MEDIA_SOURCE_STATE sourceState;
    private HomeActivityCallback.MEDIA_PLAYER_STATE playerState;
    
    // State
    private Device mediaSource;
    private Device mediaPlayer;
    /**
     * Last stored source/player pair from the host; only its names are read, as last device names
     * for rows 0 and 1, and when it is null those names are set to null.
     */
    private MediaSourcePlayerPair currentSourcePlayerPair;
    
    // Housekeeping info
    private boolean hasMediaSourceChanged;
    /**
     * Set by refreshState and cleared again at the end of refresh, so they only hold between the
     * two calls inside one refresh; refreshSecFragment reads them only in the
     * LOCAL_SOURCE_LOCAL_PLAYER case.
     */
    private boolean hasMediaPlayerChanged;
    /**
     * True only when the activity layout has a visible home_sec_frag view; set in
     * onActivityCreated, it decides between in-place fragment swaps and starting activities.
     */
    private boolean isDualPane;
    
    // --------------------
    // Constructors:
    // --------------------
    
    /**
     * Static 'factory' method for fragment construction.
     * 
     * @return HomeFragment
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    } // newInstance
    
    // --------------------
    // Overriden methods:
    // --------------------
    
    @Override
    public void onAttach(final Activity activity) {
        // Both casts used later (to HomeActivityCallback in refresh and clicks, to
        // SelectorActivityCallback in onActivityResult) are checked here, so a wrong host fails
        // with a ClassCastException at attach time rather than on first use.
        super.onAttach(activity);
        // Ensure the holding activity has implemented the home activity callback
        // interface
        if (!(activity instanceof HomeActivityCallback)) {
            throw new ClassCastException(activity + " is not an instance of HomeActivityCallback");
        } // if
        // Ensure the holding activity has implemented the selector activity callback
        // interface
        if (!(activity instanceof SelectorActivityCallback)) {
            throw new ClassCastException(activity + " is not an instance of SelectorActivityCallback");
        } // if
    } // onAttach
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    } // onCreate
    
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null root, so the root view's layout parameters are not taken from the
        // container.
        return inflater.inflate(R.layout.fragment_home, null);
    } // onCreateView
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refreshUI, reached from onStart through refresh, reads adapter rows by index, so the
        // adapter has to exist before the first refresh.
        initListAdapter(); // must create first
        
        // Check for dualPane mode:
        isDualPane = getActivity().findViewById(R.id.home_sec_frag) != null
                && getActivity().findViewById(R.id.home_sec_frag).getVisibility() == View.VISIBLE;
        Log.i("Jalrevik-Client", "HomeFragment.onActivityCreated - isDualPane: " + isDualPane);
    } // onActivityCreated
    
    @Override
    public void onStart() {
        super.onStart();
        
        // check to see if app is exiting or shutting down:
        if (PreferencesUtils.isAppShutdown(getActivity())) {
            // When the shutdown preference is set, refresh is skipped, so the rows and the
            // secondary pane keep whatever they last showed.
            Log.w("Jalrevik-Client", "HomeFragment.onStart - app is shutdown, exit...");
        } else {
            // Runs on every start, so the list and pane are rebuilt from the host's current state
            // each time the fragment starts.
            refresh();
        } // if-else
        
    } // onStart
    
    @Override
    public void onStop() {
        super.onStop();
    } // onStop
    
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // prepare home menu items:
        // disable home and refresh:
        menu.findItem(R.id.menu_home).setVisible(false);
        // Home and refresh are always hidden on this screen; connections is shown only once the
        // stored credentials are validated.
        menu.findItem(R.id.menu_refresh).setVisible(false);
        // prepare connections menu item:
        if (!PreferencesUtils.isCredentialsValidated(getActivity())) {
            menu.findItem(R.id.menu_connections).setVisible(false);
        } else {
            menu.findItem(R.id.menu_connections).setVisible(true);
        } // if-else
    } // onPrepareOptionsMenu
    
    @Override
    public void onListItemClick(final ListView listView, final View view,
            final int position, final long id) {
        // Dual pane: a click only swaps the fragment in home_sec_frag; no activity is started.
        if (isDualPane) {
            Fragment fragment = null;
            String tag = null;
            switch (position) {
            case 0: // Media Source
                fragment = SelectorTabsFragment.newInstance(Constants.MEDIA_SOURCE);
                tag = "JalrevikSelectorTabsFragment";
                break;
            case 1: // Media Player
                fragment = SelectorTabsFragment.newInstance(Constants.MEDIA_PLAYER);
                tag = "JalrevikSelectorTabsFragment";
                break;
            case 2: // Content
                ((HomeActivityCallback) getActivity()).storeMediaSourcePlayerPair();
                // storeMediaSourcePlayerPair runs before the selector state is checked, so it is
                // called on every content click, including the indirect and other states that open
                // nothing.
                switch (selectorState) {
                // Only a local source with a local direct player opens the media browser, built
                // from the devices read at the last refresh.
                case LOCAL_SOURCE_LOCAL_PLAYER:
                    fragment = MediaBrowserFragment.newInstance(mediaSource, mediaPlayer);
                    tag = "JalrevikMediaBrowserFragment";
                    break;
                case LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER:
                    // show help dialog:
                    DialogUtils.showInfoWebViewDialog(
                            getActivity(), 
                            getString(R.string.selector_local_players_indirect_header_text), 
                            I18NUtils.getInstance(getActivity()).getAssetUrl(I18NUtils.I18N_ASSET.play_on_unlisted_dlna_device_ins_url));
                    // Returns before the transaction code, leaving currentFragment and the pane
                    // unchanged.
                    return; // none selected, quit
                // Any other selector state leaves fragment null, which the check below turns into
                // no action.
                default:
                    break;
                }
                break;
            default:
                break;
            } // switch
            
            if (fragment == null) {
                return; // nothing to show
            } // if
            // replace puts the new fragment into home_sec_frag under its tag; currentFragment is
            // then updated to match, so the no-recreate checks in refreshSecFragment see this
            // choice.
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.home_sec_frag, fragment, tag);
            // commit fragment transaction:
            trans.commit();
            currentFragment = fragment;
            
        } else { // not dualPane
            // Single pane: positions 0 and 1 open SelectorTabsActivity with a selectorType extra,
            // and its result comes back in onActivityResult under request code
            // SELECTOR_TABS_ACTIVITY.
            switch (position) {
            case 0: // Media Source
                Intent intent = new Intent(getActivity(), SelectorTabsActivity.class);
                intent.putExtra("selectorType", Constants.MEDIA_SOURCE);
                this.startActivityForResult(intent, Constants.SELECTOR_TABS_ACTIVITY);
                break;
            case 1: // Media Player
                Intent playerSelectorIntent = new Intent(getActivity(), SelectorTabsActivity.class);
                playerSelectorIntent.putExtra("selectorType", Constants.MEDIA_PLAYER);
                this.startActivityForResult(playerSelectorIntent, Constants.SELECTOR_TABS_ACTIVITY);
                break;
            case 2: // Content
                ((HomeActivityCallback) getActivity()).storeMediaSourcePlayerPair();
                switch (selectorState) {
                // The devices travel as extras under mediaSourceDevice and mediaPlayerDevice;
                // onActivityResult here does not act on the MEDIA_BROWSER_ACTIVITY result.
                case LOCAL_SOURCE_LOCAL_PLAYER:
                    Intent mediaBrowserIntent = new Intent(getActivity(), MediaBrowserActivity.class);
                    mediaBrowserIntent.putExtra("mediaSourceDevice", mediaSource);
                    mediaBrowserIntent.putExtra("mediaPlayerDevice", mediaPlayer);
                    this.startActivityForResult(mediaBrowserIntent, Constants.MEDIA_BROWSER_ACTIVITY);
                    break;
                // Here the indirect state only shows the help dialog, the same one as in dual
                // pane, and the switch then ends normally.
                case LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER:
                    // show help dialog:
                    DialogUtils.showInfoWebViewDialog(
                            getActivity(), 
                            getString(R.string.selector_local_players_indirect_header_text), 
                            I18NUtils.getInstance(getActivity()).getAssetUrl(I18NUtils.I18N_ASSET.play_on_unlisted_dlna_device_ins_url));
                    break;
                default:
                    break;
                } // switch
                break;
            default:
                break;
            } // switch
        } // if-else
        
    } // onListItemClick
    
    /**
     * Acts only on a RESULT_OK answer to SELECTOR_TABS_ACTIVITY; every other request code or
     * result is ignored. The chosen device is not stored here: it is handed to the host through
     * SelectorActivityCallback, and this fragment's fields change only when refresh next reads the
     * host.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // check the requestCode against the selector request code:
        if (requestCode == Constants.SELECTOR_TABS_ACTIVITY
                && resultCode == Activity.RESULT_OK) { // device selected from SelectorTabsActivity
            
            SelectorActivityCallback selectorCallbackListener = (SelectorActivityCallback) getActivity();
            // extract extras from data intent:
            int selectorType = data.getIntExtra("selectorType", 0);
            
            // selectorType and deviceType default to 0 when the extra is missing; a value that
            // matches no case makes no callback.
            switch (selectorType) {
            case Constants.MEDIA_SOURCE: // media source
                int deviceType = data.getIntExtra("deviceType", 0);
                switch (deviceType) {
                // Local source: only the device extra is read and passed to setLocalMediaSource.
                case Constants.LOCAL_DEVICE: // local
                    Device mediaSource = (Device) data.getSerializableExtra("mediaSourceDevice");
                    Log.i("Jalrevik-Client", "HomeFragment.onActivityResult - Local media source, mediaSource: "
                            + DebugUtils.deviceAsString(mediaSource));
                    selectorCallbackListener.setLocalMediaSource(mediaSource);
                    break;
                case Constants.REMOTE_DEVICE: // remote
                    // Remote source: the domain and device extras are read and passed together.
                    Domain sourceDomain = (Domain) data.getSerializableExtra("mediaSourceDomain");
                    Device remoteMediaSource = (Device) data.getSerializableExtra("mediaSourceDevice");
                    Log.i("Jalrevik-Client", "HomeFragment.onActivityResult - Remote media source, sourceDomain: "
                            + DebugUtils.domainAsString(sourceDomain)
                            + ", mediaSource: "
                            + DebugUtils.deviceAsString(remoteMediaSource));
                    selectorCallbackListener.setRemoteMediaSource(sourceDomain, remoteMediaSource);
                    break;
                default:
                    break;
                } // switch
                break;
            case Constants.MEDIA_PLAYER: // media player
                int playerDeviceType = data.getIntExtra("deviceType", 0);
                switch (playerDeviceType) {
                case Constants.LOCAL_DEVICE: // local
                    Device mediaPlayer = (Device) data.getSerializableExtra("mediaPlayerDevice");
                    // Defaults to false, so a result without this extra is treated as a direct
                    // player.
                    boolean isIndirectMediaPlayer = data.getBooleanExtra("isIndirectMediaPlayer", false);
                    Log.i("Jalrevik-Client", "HomeFragment.onActivityResult - Local media player, mediaPlayer: "
                            + DebugUtils.deviceAsString(mediaPlayer)
                            + ", isIndirectMediaPlayer: "
                            + isIndirectMediaPlayer);
                    selectorCallbackListener.setLocalMediaPlayer(mediaPlayer, isIndirectMediaPlayer);
                    break;
                case Constants.REMOTE_DEVICE: // remote
                    // A remote player comes back as a username and a domain rather than a Device,
                    // and is passed on through setRemoteMediaPlayerPlace.
                    String playerUsername = data.getStringExtra("mediaPlayerUsername");
                    Domain playerDomain = (Domain) data.getSerializableExtra("mediaPlayerDomain");
                    Log.i("Jalrevik-Client", "HomeFragment.onActivityResult - Remote media player place, playerUsername: "
                            + playerUsername
                            + ", playerDomain: "
                            + playerDomain);
                    selectorCallbackListener.setRemoteMediaPlayerPlace(playerUsername, playerDomain);
                    break;
                } // switch
                break;
            } // switch
        } // if
    } // onActivityResult
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    } // onSaveInstanceState
    
    // --------------------
    // Interface methods:
    // --------------------
    
    @Override
    public synchronized void refresh() {
        // Order matters: refreshState must run first, because refreshSecFragment reads the change
        // flags it sets and refreshUI reads the states; the method is synchronized, so concurrent
        // callers run these steps one at a time on this instance.
        refreshState();
        refreshSecFragment();
        refreshUI();
        // reset change flags
        hasMediaSourceChanged = false;
        hasMediaPlayerChanged = false;
    } // refresh
    
    // ----------------
    // Private methods:
    // ----------------
    
    private void refreshState() {
        
        // Each call asks the host for all states, devices and the stored pair; nothing from an
        // earlier call is kept except the previous devices held in the two locals below, which
        // exist only to set the change flags.
        HomeActivityCallback listener = (HomeActivityCallback) getActivity();
        
        // cache last state
        Device _mediaSource = mediaSource;
        Device _mediaPlayer = mediaPlayer;
        
        // get UI state info:
        selectorState = listener.getSelectorState();
        sourceState = listener.getMediaSourceState();
        playerState = listener.getMediaPlayerState();
        
        // get state info:
        mediaSource = listener.getMediaSource();
        mediaPlayer = listener.getMediaPlayer();
        currentSourcePlayerPair = listener.getMediaSourcePlayerPair();
        
        // set local flags if devices are updated. this is used to decide if a
        // fragment should be recreated or not.
        if (_mediaSource == null && mediaSource != null) {
            // Change rules, the same for source and player: null to a device is a change, and
            // device A to a device B with A.equals(B) false is a change. A move to null, or null
            // to null, counts as no change. For example, player X then null gives false, and a
            // later null then X gives true.
            hasMediaSourceChanged = true;
        } else if (_mediaSource != null && mediaSource != null
                && !_mediaSource.equals(mediaSource)) {
            hasMediaSourceChanged = true;
        } else {
            hasMediaSourceChanged = false;
        } // if-else
        // Same rule for the player.
        if (_mediaPlayer == null && mediaPlayer != null) {
            hasMediaPlayerChanged = true;
        } else if (_mediaPlayer != null && mediaPlayer != null
                && !_mediaPlayer.equals(mediaPlayer)) {
            hasMediaPlayerChanged = true;
        } else {
            hasMediaPlayerChanged = false;
        } // if-else
    } // refreshState
    
    private void refreshSecFragment() {
        
        Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - currentFragment: " + currentFragment);
        
        // Single pane has no secondary frame, so nothing happens.
        if (isDualPane) {
            FragmentManager manager = this.getFragmentManager();
            
            // optimisation: don't recreate fragment if there is no
            // need:
            // check if current fragment is SelectorTabsFragment
            // with
            // selector type media source
            if (currentFragment != null && currentFragment instanceof SelectorTabsFragment) {
                SelectorTabsFragment selectorTabsFragment = (SelectorTabsFragment) currentFragment;
                // Early exit whenever the current pane is a SelectorTabsFragment of selector type
                // 1 showing tab 2, whatever the selection states; this method then does not
                // replace that pane.
                if (selectorTabsFragment.getSelectorType() == 1
                        && selectorTabsFragment.getCurrentTab() == 2) {
                    // don't do anything...
                    return;
                } // if
            } // if
            
            try {
                // When the network client is not running, only the default pane (#6) applies;
                // otherwise the pane is chosen from sourceState and playerState.
                if (networkManager.isNetworkClientRunning()) {
                    // #1: media source & player selected:
                    if (sourceState != HomeActivityCallback.MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED
                            && playerState != HomeActivityCallback.MEDIA_PLAYER_STATE.PLAYER_NOTHING_SELECTED) {
                        
                        ((HomeActivityCallback) getActivity()).storeMediaSourcePlayerPair();
                        
                        // With both selected, the pair is stored on each refresh before the split:
                        // LOCAL_SOURCE_LOCAL_PLAYER shows the browser, and any other selector
                        // state shows the media player selector.
                        if (selectorState == HomeActivityCallback.MEDIA_DEVICE_SELECTOR_STATE.LOCAL_SOURCE_LOCAL_PLAYER) {
                            // optimisation: don't recreate fragment if there is
                            // no
                            // need:
                            if (currentFragment != null
                                    && currentFragment instanceof MediaBrowserFragment
                                    && !hasMediaSourceChanged
                                    && !hasMediaPlayerChanged) {
                                // The browser is kept only if neither device changed. For example,
                                // if the previous refresh had player P1 and the host now returns
                                // P2, hasMediaPlayerChanged is true and a new browser is built for
                                // mediaSource and P2, even though a MediaBrowserFragment is
                                // already shown.
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #1: Source & player selected: do nothing");
                            } else {
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #1: Source & player selected: show media browser");
                                // create fragment transaction:
                                FragmentTransaction trans = manager.beginTransaction();
                                Fragment mediaBrowserFragment = MediaBrowserFragment.newInstance(mediaSource, mediaPlayer);
                                trans.replace(R.id.home_sec_frag, mediaBrowserFragment,
                                        "JalrevikMediaBrowserFragment");
                                // commit fragment transaction:
                                trans.commit();
                                currentFragment = mediaBrowserFragment;
                                // executePendingTransactions runs the commit at once, so the new
                                // fragment is attached before refresh moves on to refreshUI.
                                manager.executePendingTransactions();
                            } // if-else
                        } else {
                            // optimisation: don't recreate fragment if there is
                            // no need:
                            if (currentFragment != null
                                    && currentFragment instanceof SelectorTabsFragment
                                    && ((SelectorTabsFragment) currentFragment).getSelectorType() == 2) {
                                // The reuse test checks selector type 2 only, so any
                                // SelectorTabsFragment of that type is kept, whatever its tab.
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #2: Source selected but unlisted player selected: do nothing");
                            } else {
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #2: Source selected but unlisted player selected: show media player selector");
                                // create fragment transaction:
                                FragmentTransaction trans = manager.beginTransaction();
                                Fragment selectorTabsFragment = SelectorTabsFragment.newInstance(Constants.MEDIA_PLAYER);
                                trans.replace(R.id.home_sec_frag, selectorTabsFragment,
                                        "JalrevikSelectorTabsFragment");
                                // commit fragment
                                // transaction:
                                trans.commit();
                                currentFragment = selectorTabsFragment;
                                manager.executePendingTransactions();
                            } // if-else
                        } // if-else
                    } else if (sourceState != HomeActivityCallback.MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED
                            && playerState == HomeActivityCallback.MEDIA_PLAYER_STATE.PLAYER_NOTHING_SELECTED) {
                        // #3: media source selected but no media player selected
                        
                        // optimisation: don't recreate fragment if there is no
                        // need:
                        // check if current fragment is SelectorTabsFragment with
                        // selector type media player
                        if (currentFragment != null
                                && currentFragment instanceof SelectorTabsFragment
                                && ((SelectorTabsFragment) currentFragment).getSelectorType() == 2) {
                            // Same type 2 reuse test as #2; otherwise a MEDIA_PLAYER selector
                            // replaces the pane.
                            Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #3: Source selected but no player selected: do nothing");
                        } else {
                            Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #3: Source selected but no player selected: show media player selector");
                            // create fragment transaction:
                            FragmentTransaction trans = manager.beginTransaction();
                            Fragment selectorTabsFragment = SelectorTabsFragment.newInstance(Constants.MEDIA_PLAYER);
                            trans.replace(R.id.home_sec_frag, selectorTabsFragment,
                                    "JalrevikSelectorTabsFragment");
                            // commit fragment transaction:
                            trans.commit();
                            currentFragment = selectorTabsFragment;
                            manager.executePendingTransactions();
                        } // if-else
                    } else {
                        // Reached when no source is selected, whatever the player state; the pane
                        // then offers source selection.
                        if (sourceState == HomeActivityCallback.MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED) {
                            // #4: media source not selected
                            
                            // optimisation: don't recreate fragment if there is
                            // no need:
                            // check if current fragment is SelectorTabsFragment
                            // with
                            // selector type media source
                            if (currentFragment != null
                                    && currentFragment instanceof SelectorTabsFragment
                                    && ((SelectorTabsFragment) currentFragment).getSelectorType() == 1) {
                                // A type 1 selector already in the pane is kept; otherwise a
                                // MEDIA_SOURCE selector replaces it.
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #4: Source & player not selected: do nothing");
                            } else {
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #4: Source & player not selected: show media source selector fragment");
                                // create fragment transaction:
                                FragmentTransaction trans = manager.beginTransaction();
                                Fragment selectorTabsFragment = SelectorTabsFragment.newInstance(Constants.MEDIA_SOURCE);
                                trans.replace(R.id.home_sec_frag, selectorTabsFragment,
                                        "JalrevikSelectorTabsFragment");
                                // commit fragment transaction:
                                trans.commit();
                                currentFragment = selectorTabsFragment;
                                manager.executePendingTransactions();
                            }
                        } else {
                            // #5: default:
                            
                            // optimisation: don't recreate fragment if there is
                            // no need:
                            if (currentFragment != null
                                    && currentFragment instanceof DefaultHomeSecFragment) {
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #5: Default: do nothing");
                            } else {
                                Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #5: Default: show default");
                                // create fragment transaction:
                                FragmentTransaction trans = manager.beginTransaction();
                                Fragment defaultHomeSecFragment = DefaultHomeSecFragment.newInstance();
                                trans.replace(R.id.home_sec_frag, defaultHomeSecFragment,
                                        "JalrevikDefaultHomeSecFragment");
                                // commit fragment transaction:
                                trans.commit();
                                currentFragment = defaultHomeSecFragment;
                                manager.executePendingTransactions();
                            }
                        }
                    } // if-else
                } else {
                    
                    // optimisation: don't recreate fragment if there is no
                    // need:
                    if (currentFragment != null
                            && currentFragment instanceof DefaultHomeSecFragment) {
                        // #6: a DefaultHomeSecFragment already in the pane is kept.
                        Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #6: Network client not running: do nothing");
                    } else {
                        Log.d("Jalrevik-Client", "HomeFragment.refreshSecFragment - #6: Network client not running: show default");
                        // create fragment transaction:
                        FragmentTransaction trans = manager.beginTransaction();
                        Fragment defaultHomeSecFragment = DefaultHomeSecFragment.newInstance();
                        trans.replace(R.id.home_sec_frag, defaultHomeSecFragment,
                                "JalrevikDefaultHomeSecFragment");
                        // commit fragment transaction:
                        trans.commit();
                        // This branch does not call executePendingTransactions, so the replace
                        // runs when the manager next executes its queue.
                        currentFragment = defaultHomeSecFragment;
                    } // if-else
                }
            } catch (Exception e) {
                // Any exception from the checks or transactions is logged and swallowed, so
                // refresh still goes on to refreshUI and the flag reset, and currentFragment keeps
                // whatever was last assigned.
                Log.w("Jalrevik-Client", "An error occurred trying to refresh the secondary fragment: " + e.getMessage());
            } // try-catch
        } // if
    } // refreshSecFragment
    
    /**
     * Reads the three states set by refreshState and updates adapter rows by position, first
     * source, then player, then the content row.
     */
    private void refreshUI() {
        // set media source row:
        switch (sourceState) {
        // A selected source shows its device on row 0 and enables the player row (1); the content
        // row (2) is enabled only by the player switch below.
        case SOURCE_LOCAL_SELECTED:
        case SOURCE_REMOTE_SELECTED:
            listAdapter.getItem(0).setDevice(mediaSource);
            listAdapter.getItem(0).setLastDeviceName(
                    (currentSourcePlayerPair != null) ? currentSourcePlayerPair.getMediaSourceName()
                            : null);
            listAdapter.removeDisabledRowIndex(1);
            break;
        // With no source, row 0 is reset and rows 1 and 2 are disabled; the stored pair's source
        // name is still set as the last device name.
        default:
            listAdapter.getItem(0).resetDevice();
            listAdapter.getItem(0).setLastDeviceName(
                    (currentSourcePlayerPair != null) ? currentSourcePlayerPair.getMediaSourceName()
                            : null);
            listAdapter.addDisabledRowIndex(1);
            listAdapter.addDisabledRowIndex(2);
            break;
        } // switch
          
        // set media player row:
        switch (playerState) {
        case PLAYER_LOCAL_SELECTED:
        case PLAYER_LOCAL_INDIRECT_SELECTED:
        case PLAYER_REMOTE_SELECTED:
            listAdapter.getItem(1).setDevice(mediaPlayer);
            listAdapter.getItem(1).setLastDeviceName(
                    (currentSourcePlayerPair != null) ? currentSourcePlayerPair.getMediaPlayerName()
                            : null);
            // Row 2 is enabled only when both player and source are selected. Example: source
            // none, player local: the source switch disables rows 1 and 2, this test fails, and
            // row 2 stays disabled.
            if (sourceState != HomeActivityCallback.MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED) {
                listAdapter.removeDisabledRowIndex(2);
            }
            break;
        // No player: row 1 is reset and row 2 disabled; whether row 1 is enabled is left to the
        // source switch.
        default:
            listAdapter.getItem(1).resetDevice();
            listAdapter.getItem(1).setLastDeviceName(
                    (currentSourcePlayerPair != null) ? currentSourcePlayerPair.getMediaPlayerName()
                            : null);
            listAdapter.addDisabledRowIndex(2);
            break;
        } // switch
        
        // set/reset indirect row:
        switch (selectorState) {
        // Position 2 is removed and the chosen content row appended; with three rows in the
        // adapter, the appended row lands back at position 2. Example: [source, player, direct] in
        // state LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER: removing direct leaves two rows, adding
        // indirect gives [source, player, indirect]. This runs on every refresh, even when the
        // state has not changed.
        case LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER:
            // remove directly playable row:
            listAdapter.remove(listAdapter.getItem(2));
            // add indirectlyPlayableContentRow:
            listAdapter.add(indirectlyPlayableContentRow);
            break;
        // Every other selector state puts the direct content row back, replacing the indirect one
        // if it was shown.
        default:
            // remove indirectly playable row:
            listAdapter.remove(listAdapter.getItem(2));
            // add directlyPlayableContentRow:
            listAdapter.add(directlyPlayableContentRow);
            break;
        } // switch
    } // refreshUI
    
    /**
     * Builds all four rows once. Rows 0 to 2 use the constructor with on/off drawables, while row
     * 3 uses one with an extra text string and an info icon. Rows 2 and 3 share the content title
     * and description, so swapping them in refreshUI keeps that title and description the same.
     */
    private void initListAdapter() {
        allListRows = new HomeMainListRow[4];
        
        allListRows[0] = new HomeMainListRow(
                R.drawable.icon_fig1, 
                getString(R.string.home_source_title),
                getString(R.string.home_source_desc), 
                R.drawable.home_source_on, 
                R.drawable.home_source_off, R.drawable.icon_next);
        allListRows[1] = new HomeMainListRow(
                R.drawable.icon_fig2, 
                getString(R.string.home_player_title),
                getString(R.string.home_player_desc), 
                R.drawable.home_player_on, 
                R.drawable.home_player_off, R.drawable.icon_next);
        allListRows[2] = new HomeMainListRow(
                R.drawable.icon_fig3, 
                getString(R.string.home_content_title),
                getString(R.string.home_content_desc), 
                R.drawable.home_select_content_on, 
                R.drawable.home_select_content_off,
                R.drawable.icon_blank_xsmall, true);
        allListRows[3] = new HomeMainListRow(
                R.drawable.icon_fig3, 
                getString(R.string.home_content_title),
                getString(R.string.home_content_desc),
                getString(R.string.home_content_text), 
                R.drawable.icon_info);
        
        // Set object references:
        directlyPlayableContentRow = allListRows[2];
        // Kept so refreshUI can swap these two rows in and out of position 2 without rebuilding
        // them.
        indirectlyPlayableContentRow = allListRows[3];
        // Create and populate only the default set of list rows:
        List<HomeMainListRow> listRows = new ArrayList<HomeMainListRow>();
        // The list starts with the direct content row; refreshUI replaces it when the indirect
        // state applies.
        listRows.add(allListRows[0]);
        listRows.add(allListRows[1]);
        listRows.add(directlyPlayableContentRow);
        
        // A new adapter is made on each onActivityCreated, so a recreated view gets freshly built
        // rows and a fresh adapter.
        listAdapter = new HomeMainArrayAdapter(getActivity(), listRows);
        setListAdapter(listAdapter);
    } // initListAdapter
    
} // HomeFragment
