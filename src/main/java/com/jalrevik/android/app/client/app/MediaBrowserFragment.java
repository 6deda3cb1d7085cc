package com.jalrevik.android.app.client.app;

import com.jalrevik.android.app.common.conf.Constants;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleButtonPressCallback;
import com.jalrevik.android.app.client.base.BaseListFragment;
import com.jalrevik.android.app.client.task.impl.MediaBrowserTask;
import com.jalrevik.android.app.client.task.impl.callback.MediaBrowserCallback;
import com.jalrevik.android.app.client.ui.list.media.MediaBrowserAdapter;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.type.BrowseSnapshot;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class MediaBrowserFragment extends BaseListFragment implements MediaBrowserCallback, HandleButtonPressCallback {
    public static final String TAG = "JalrevikMediaBrowserFragment";

    /**
     * Creates a new instance of the {@link MediaBrowserFragment}.
     * 
     * @param mediaSource
     *            the media source device to browse against
     * @param mediaPlayer
     *            the media player device to send media to
     * @return an instance of this fragment
     */
    public static MediaBrowserFragment newInstance(Device mediaSource, Device mediaPlayer) {
        MediaBrowserFragment fragment = new MediaBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable("mediaSourceDevice", mediaSource);
        args.putSerializable("mediaPlayerDevice", mediaPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    private Device mediaSource;
    private Device mediaPlayer;
    private List<Node> items;

    /**
     * Index range of the page held in items; both are -1 when nothing is loaded.
     */
    private int startPos;

    private int finishPos;

    /**
     * Last range requested by scrolling or navigation; kept so a restore can check it against the
     * loaded window.
     */
    private int reqStartPos;

    private int reqFinishPos;

    /**
     * Item count for the current folder as last reported by a response.
     */
    private int totalCount;

    /**
     * Browse stack with the folder on screen at index 0; ROOT is pushed first.
     */
    private List<String> browseHierarchyIdList;
    /**
     * Scroll state per folder id, saved when leaving a folder and removed once applied.
     */
    private Map<String, ListScrollPosition> scrollPositionMap;
    /**
     * Becomes true at the first browse; back handling pops the stack only when it is set.
     */
    private boolean isLastActionBrowse;
    private String defaultListText;
    private String fetchingListText;
    /**
     * Set by each new browse so the first response clears the old folder's rows.
     */
    private boolean isNewFolder;
    private MediaBrowserAdapter listAdapter;
    private TextView emptyView;
    private MediaBrowserTask fetchItemsTask;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        fetchingListText = getString(R.string.media_browser_list_fetching_text);
        defaultListText = getString(R.string.media_browser_list_default_text);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_browser, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // register context menu and add header title
            registerForContextMenu(getListView());
            TextView headerTitle = (TextView) (getActivity().findViewById(R.id.header_title));
            if (headerTitle != null) {
                headerTitle.setText(getString(R.string.media_browser_header_text));
            }

            // update empty view with fetching information text
            emptyView = (TextView) getListView().getEmptyView();
            if (emptyView != null) {
                // Shows the fetching text until updateItems switches to the default text.
                emptyView.setText(fetchingListText);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // parse arguments and state
        boolean isStateInited = false;
        FragmentActivity activity = getActivity();
        if (savedInstanceState != null) {
            try {
                // Saved state wins when every key is present. If any key is missing, the state is
                // rebuilt from the arguments instead.
                reInitFragmentState(savedInstanceState);
                isStateInited = true;
            } catch (Exception e) {
                Log.w("Jalrevik-Client", "MediaBrowserFragment.onActivityCreated - unable to re-init state", e);
            }
        }
        if (isStateInited == false) {
            try {
                initFragmentState();
            } catch (Exception e) {
                Log.e("Jalrevik-Client", "MediaBrowserFragment.onActivityCreated - an error occurred trying to init the fragment state", e);
                ToastUtils.showToastShort(4, activity, getString(R.string.default_error_text));
                // Without a usable state the fragment cannot browse, so the host activity ends
                // with RESULT_CANCELED.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return;
            }
        }

        // sanity check on expected values (should never throw these errors)
        if (mediaSource == null) {
            throw new IllegalStateException("No media source specified, mediaSource: " + mediaSource);
        } else if (mediaPlayer == null) {
            throw new IllegalStateException("No media player specified, mediaPlayer: " + mediaPlayer);
        }
        initListAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so it does not keep working for a destroyed fragment.
        if (fetchItemsTask != null && fetchItemsTask.isFinished() == false) {
            Log.i("Jalrevik-Client", "MediaBrowserFragment.onDestroy - cancelling fetch items task [id=" + fetchItemsTask.getId() + "]");
            fetchItemsTask.cancel(true);
            fetchItemsTask = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Object obj = listAdapter.getItem(position);

        // verify type
        if (obj instanceof Node == false) {
            Log.w("Jalrevik-Client", "MediaBrowserFragment.onCreateContextMenu - item is not a node (context menu before finished loading?), ignoring");
            return;
        }
        Node item = (Node) obj;

        // only folders have context menus
        if (item instanceof Folder) {
            // Ids 101 and 102 must match the cases in onContextItemSelected.
            menu.add(0, Constants.BROWSE_CONTEXT_MENU_ITEM, 0, R.string.menu_context_browse_item);
            menu.add(0, Constants.PLAY_CONTEXT_MENU_ITEM, 0, R.string.menu_context_play_item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.i("Jalrevik-Client", "MediaBrowserFragment.onContextItemSelected - item: " + item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        Object obj = listAdapter.getItem(position);

        // verify type
        if (obj instanceof Folder == false) {
            Log.w("Jalrevik-Client", "MediaBrowserFragment.onContextItemSelected - item is not a folder (context menu before finished loading?), ignoring");
            return true;
        }
        Folder folder = (Folder) obj;

        switch (item.getItemId()) {
        case Constants.BROWSE_CONTEXT_MENU_ITEM:
            // get list current scrolling information
            ListView listView = getListView();
            View v = listView.getChildAt(0);
            int firstVisiblePos = listView.getFirstVisiblePosition();
            int topOffset = (v == null) ? 0 : v.getTop();
            // The scroll state is stored under the id of the folder being left (index 0 before the
            // push), so back navigation can restore it.
            scrollPositionMap.put(browseHierarchyIdList.get(0), 
                    new ListScrollPosition(startPos, finishPos, firstVisiblePos, topOffset));

            // reset state variables so we always start from first item position
            startPos = -1;
            finishPos = -1;
            reqStartPos = 0;
            reqFinishPos = 99;
            totalCount = 100;

            // make the browse request
            handleBrowseFolder(folder.getId());
            return true;
        case Constants.PLAY_CONTEXT_MENU_ITEM:
            handlePlayFolder(folder);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_connections).setVisible(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Log.i("Jalrevik-Client", "MediaBrowserFragment.onListItemClick - listView: " + listView 
                                            + ", view: " + view + ", position: " + position + ", id: " + id);

        // verify type
        Object obj = listAdapter.getItem(position);
        if (obj instanceof Node == false) {
            Log.w("Jalrevik-Client", "MediaBrowserFragment.onListItemClick - item is not a node (selected before finished loading?), ignoring");
            return;
        }
        Node item = (Node) obj;

        // browse sub folders, play content items
        if (item instanceof Folder) {
            // get list current scrolling information
            View v = listView.getChildAt(0);
            int firstVisiblePos = listView.getFirstVisiblePosition();
            int topOffset = (v == null) ? 0 : v.getTop();
            // The scroll state is stored only when a folder is on screen; the key is the folder
            // being left.
            if (browseHierarchyIdList.isEmpty() == false) {
                scrollPositionMap.put(browseHierarchyIdList.get(0), 
                        new ListScrollPosition(startPos, finishPos, firstVisiblePos, topOffset));
            }

            // reset state variables so we always start from first item position
            startPos = -1;
            finishPos = -1;
            reqStartPos = 0;
            reqFinishPos = 99;
            totalCount = 100;

            // make the browse request
            handleBrowseFolder(item.getId());
        } else {
            handlePlayItem(position, item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mediaSourceDevice", mediaSource);
        outState.putSerializable("mediaPlayerDevice", mediaPlayer);
        // These casts need items to be Serializable and the hierarchy and map to be an ArrayList
        // and a HashMap. initFragmentState creates those types; items comes from the browse
        // response.
        outState.putSerializable("listData", (Serializable) items);
        outState.putInt("startPos", startPos);
        outState.putInt("finishPos", finishPos);
        outState.putInt("reqStartPos", reqStartPos);
        outState.putInt("reqFinishPos", reqFinishPos);
        outState.putInt("totalCount", totalCount);
        outState.putSerializable("hierarchyIdList", (ArrayList<String>) browseHierarchyIdList);
        outState.putSerializable("scrollPositionMap", (HashMap<String, ListScrollPosition>) scrollPositionMap);
        outState.putBoolean("isLastActionBrowse", isLastActionBrowse);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleBackButtonPress() {
        boolean isAlreadyAtRoot;

        Log.i("Jalrevik-Client", "MediaBrowserFragment.handleBackButtonPress - browseHierarchyIdList: " + browseHierarchyIdList
                                            + ", isLastActionBrowse: " + isLastActionBrowse);

        // pressing back takes you to root level
        if (isLastActionBrowse) {
            // The first remove pops the folder on screen. If nothing was pushed, or the popped id
            // is ROOT, the press is reported as unhandled (false) so the caller can apply its own
            // back behaviour.
            if (browseHierarchyIdList.isEmpty() || browseHierarchyIdList.remove(0).equals("ROOT")) {
                isAlreadyAtRoot = true;
            } else {
                isAlreadyAtRoot = false;
            }
        } else {
            isAlreadyAtRoot = false;
        }

        // if already at root then do nothing
        if (isAlreadyAtRoot == false) {
            // remove last node hierarchy
            String objectId = browseHierarchyIdList.get(0);
            // After the pop, index 0 is the parent. It is removed as well because
            // handleBrowseFolder pushes it again. For example, [B, A, ROOT] becomes [A, ROOT]
            // after the pop, [ROOT] here, and [A, ROOT] again after the browse. A lone remaining
            // entry is left in place.
            if (browseHierarchyIdList.size() > 1) {
                browseHierarchyIdList.remove(0);
            }

            // reset state variables so we always start from first item position
            startPos = -1;
            finishPos = -1;
            reqStartPos = 0;
            reqFinishPos = 99;
            totalCount = 100;

            // check if we have last scroll information for this folder
            ListScrollPosition listScrollPosition = scrollPositionMap.get(objectId);
            // A window saved for the parent replaces the default 0..99, so the fetch brings back
            // the page the user left. get (not remove) keeps the entry for updateItems, which
            // removes it and applies the row offset.
            if (listScrollPosition != null) {
                reqStartPos = listScrollPosition.startPos;
                reqFinishPos = listScrollPosition.finishPos;
            }

            // make the browse request
            handleBrowseFolder(objectId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updateItems(BrowseResponse browseResponse) {
        Log.i("Jalrevik-Client", "MediaBrowserFragment.updateItems - browseResponse: " + browseResponse);
        if (emptyView != null) {
            emptyView.setText(defaultListText);
        }
        // Cleared first so later scroll requests do not treat this finished task as in flight.
        fetchItemsTask = null;

        // check return messages are for the current "browsed" object id
        String objectId = browseHierarchyIdList.get(0);
        // A response for a folder that is no longer on top of the stack is dropped; the user has
        // navigated since the request was made.
        if (objectId.equals(browseResponse.getObjectId()) == false) {
            Log.i("Jalrevik-Client", "MediaBrowserFragment.updateItems - browse response for a different object id, "
                    + "ignoring - objectId: " + objectId + ", browseResponse.getObjectId(): " + browseResponse.getObjectId());
            return;
        }

        // extract details from message
        items = browseResponse.getItems();
        startPos = browseResponse.getStartPos();
        finishPos = browseResponse.getFinishPos();
        totalCount = browseResponse.getTotalCount();
        // isNewFolder is set by handleBrowseFolder, so the adapter is cleared only for the first
        // response of a folder. Later pages are merged into the same list.
        if (isNewFolder) {
            listAdapter.clear();
            isNewFolder = false;
        }
        listAdapter.updateItems(items, startPos, finishPos, totalCount);

        // check for any scrolling information
        ListScrollPosition listScrollPosition = scrollPositionMap.remove(objectId);
        if (listScrollPosition != null) {
            // jump to last scroll position
            ListView listView = getListView();
            listView.setSelectionFromTop(listScrollPosition.firstVisiblePos, listScrollPosition.topOffset);
        }
    }

    /*
     * START: Internal Methods
     */

    private void handleBrowseFolder(String objectId) {
        Log.i("Jalrevik-Client", "MediaBrowserFragment.handleBrowseFolder - objectId: " + objectId);

        // note for back button
        browseHierarchyIdList.add(0, objectId);
        parseScrollRequest(reqStartPos, reqFinishPos);
        isLastActionBrowse = true;
        isNewFolder = true;
    }

    private void handlePlayFolder(Folder folder) {
        Log.i("Jalrevik-Client", "MediaBrowserFragment.handlePlayFolder - folder: " + folder);

        // Plays the whole folder from the current parent id; no list window or index is needed.
        BrowseSnapshot browseSnapshot = new BrowseSnapshot(mediaSource, mediaPlayer,
                browseHierarchyIdList.get(0), folder);
        sendToJalrevikMediaPlayer(browseSnapshot);
    }

    private void handlePlayItem(int selectedIndex, Node item) {
        Log.i("Jalrevik-Client", "MediaBrowserFragment.handlePlayItem - selectedIndex: " + selectedIndex
                + ", item.getName(): " + item.getName() + ", item.type: " + DebugUtils.getNodeType(item));
        // embedded media player
        if (DeviceUtils.isDeviceEmbedded(mediaPlayer)) {
            // handle specific video player
            if (item instanceof Video && PreferencesUtils.isUseExternalMoviePlayer(getActivity())) {
                // On the embedded player, a Video goes to an external app whenever the preference
                // is set, before any compatibility check.
                Log.i("Jalrevik-Client", "MediaBrowserFragment.handlePlayItem - attempt to send video item to external movie player...");
                sendToExternalMediaPlayer(item);
                return;     // do not proceed with the jalrevik media player
            }

            // handle jalrevik media player
            if (MediaUtils.verifyJalrevikMediaPlayerCompatibility(item)) {
                Log.i("Jalrevik-Client", "MediaBrowserFragment.handlePlayItem - compatible with Jalrevik media player, "
                        + "send to Jalrevik media player...");
                // The snapshot carries the loaded window and its bounds, and selectedIndex is the
                // adapter position in that list.
                BrowseSnapshot browseSnapshot = new BrowseSnapshot(mediaSource, mediaPlayer,
                        browseHierarchyIdList.get(0), items, startPos, finishPos, totalCount, selectedIndex);
                sendToJalrevikMediaPlayer(browseSnapshot);
            // otherwise attempt to launch external media player
            } else {
                Log.i("Jalrevik-Client", "MediaBrowserFragment.handlePlayItem - incompatible with Jalrevik media player, "
                        + "attempt to send to external media player...");
                sendToExternalMediaPlayer(item);
            }
        // Jalrevik Remote Control
        } else {
            // On a non-embedded player, every item is sent to the player activity with the same
            // snapshot.
            Log.i("Jalrevik-Client", "MediaBrowserFragment.handlePlayItem - send to Jalrevik remote control...");
            BrowseSnapshot browseSnapshot = new BrowseSnapshot(mediaSource, mediaPlayer,
                    browseHierarchyIdList.get(0), items, startPos, finishPos, totalCount, selectedIndex);
            sendToJalrevikMediaPlayer(browseSnapshot);
        }
    }

    /**
     * Sends a {@link BrowseSnapshot} to the Jalrevik media player activity.
     * 
     * @param browseSnapshot
     *            the snapshot of the browse state to play from
     */
    private void sendToJalrevikMediaPlayer(BrowseSnapshot browseSnapshot) {
        Log.i("Jalrevik-Client", "MediaBrowserFragment.sendToJalrevikMediaPlayer - browseSnapshot: " + browseSnapshot);

        // remove pending thumbnails as are no longer interested in these
        imageCache.removePending();

        // send to the Jalrevik media player activity
        Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);

        // store the snapshot in core for the media player activity
        coreManager._storeBrowseSnapshot(browseSnapshot);
        // The snapshot travels through coreManager, not the intent; only flags and a caller tag go
        // in the extras.
        intent.putExtra("isIntentNewPlay", true);
        intent.putExtra("metaInfo", "MediaBrowserFragment");
        // SINGLE_TOP with CLEAR_TOP reuses an existing player activity instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP 
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); // stop multiple instances
        startActivity(intent);
    }

    /**
     * Sends the {@link Node} to an external movie player that can handle the
     * first one found.
     */
    private void sendToExternalMediaPlayer(Node item) {
        // A null intent means no activity was found for the item, so the user is told it is
        // unsupported.
        Intent intent = MediaUtils.generateMediaPlayerIntent(getActivity(), mediaSource, item);
        if (intent == null) {
            // inform user that the item is not supported
            Log.w("Jalrevik-Client", "MediaBrowserFragment.sendToExternalMediaPlayer - not activity found that can handle the item: " + item.getName());
            ToastUtils.showToastShort(2, getActivity(), 
                    getString(R.string.media_browser_unsupported_media_error_text));
            return;
        }

        // check if launching external media players is disabled
        boolean isUseExternalMediaPlayersEnabled = ConfigUtils.isUseExternalMediaPlayersEnabled(getActivity(), true);
        if (isUseExternalMediaPlayersEnabled) {
            try {
                // Core playback is shut down and pending thumbnails are dropped before the
                // hand-off. Both still happen if the launch then fails below.
                coreManager.shutdownFromJalrevikMediaPlayerActivity();
                imageCache.removePending();
                Log.i("Jalrevik-Client", "MediaBrowserFragment.sendToExternalMediaPlayer - sending intent: " + intent);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("Jalrevik-Client", "MediaBrowserFragment.sendToExternalMediaPlayer - an error occurred starting the activity with "
                        + "the intent for the item: " + item.getName() + " [" + e.getMessage() + "]");
                ToastUtils.showToastShort(2, getActivity(), 
                        getString(R.string.media_browser_unsupported_media_error_text));
            }
        } else {
            Log.w("Jalrevik-Client", "MediaBrowserFragment.sendToExternalMediaPlayer - using an external media player is disabled, "
                                            + "isUseExternalMediaPlayersEnabled: " + isUseExternalMediaPlayersEnabled);
            ToastUtils.showToastShort(2, getActivity(), 
                    getString(R.string.media_browser_unsupported_media_error_text));
        }
    }

    /**
     * Sets up the list adapter along with the scroll listeners.
     */
    private void initListAdapter() {
        // setup the list adapter
        listAdapter = new MediaBrowserAdapter(getActivity(), imageCache, 
                DeviceUtils.isDeviceEmbedded(mediaSource), mediaSource.isChannel() || mediaSource.isShared());
        setListAdapter(listAdapter);
        ListView listView = getListView();
        ScrollListenerImpl scrollListener = new ScrollListenerImpl();
        // One object handles both scroll and touch, so the finger state it tracks can defer
        // fetches while dragging.
        listView.setOnScrollListener(scrollListener);
        listView.setOnTouchListener(scrollListener);
        listView.setFastScrollEnabled(true);

        // check if already have items, only if not request the first page
        if (items != null) {
            // Restored items are shown directly. parseScrollRequest then fetches only if the saved
            // requested range lies outside the restored window.
            listAdapter.updateItems(items, startPos, finishPos, totalCount);
            // sets up the scroll range, must verify next range is outside
            // the current one
            parseScrollRequest(reqStartPos, reqFinishPos);
        } else {
            // reset state variables since should always start from first item position
            startPos = -1;
            // Nothing was restored, so browsing starts at ROOT with the first 100 items.
            finishPos = -1;
            reqStartPos = 0;
            reqFinishPos = 99;
            totalCount = 100;
            handleBrowseFolder("ROOT");
        }
    }

    /**
     * Initializes the default fragment state, normally performed on first run.
     */
    private void initFragmentState() throws Exception {
        Bundle args = getArguments();
        if (args != null) {
            mediaSource = (Device) args.getSerializable("mediaSourceDevice");
            mediaPlayer = (Device) args.getSerializable("mediaPlayerDevice");
        }
        browseHierarchyIdList = new ArrayList<String>();
        scrollPositionMap = new HashMap<String, ListScrollPosition>();
        isLastActionBrowse = false; // only set to true the user browses (for back press)
    }

    /**
     * Re-initializes the fragment with the previous state information.
     * 
     * @param savedInstanceState
     *            the bundle of state data to restore from
     * @throws Exception
     *             if any of the expected state is missing
     */
    private void reInitFragmentState(Bundle savedInstanceState) throws Exception {
        // mediaSourceDevice
        if (savedInstanceState.containsKey("mediaSourceDevice") == false) {
            throw new Exception("Saved state missing: mediaSourceDevice");
        }
        mediaSource = (Device) savedInstanceState.getSerializable("mediaSourceDevice");
        // mediaPlayerDevice
        if (savedInstanceState.containsKey("mediaPlayerDevice") == false) {
            throw new Exception("Saved state missing: mediaPlayerDevice");
        }
        mediaPlayer = (Device) savedInstanceState.getSerializable("mediaPlayerDevice");
        // listData
        if (savedInstanceState.containsKey("listData") == false) {
            throw new Exception("Saved state missing: listData");
        }
        items = (ArrayList<Node>) savedInstanceState.getSerializable("listData");
        // startPos
        if (savedInstanceState.containsKey("startPos") == false) {
            throw new Exception("Saved state missing: startPos");
        }
        startPos = savedInstanceState.getInt("startPos");
        // finishPos
        if (savedInstanceState.containsKey("finishPos") == false) {
            throw new Exception("Saved state missing: finishPos");
        }
        finishPos = savedInstanceState.getInt("finishPos");
        // reqStartPos
        if (savedInstanceState.containsKey("reqStartPos") == false) {
            throw new Exception("Saved state missing: reqStartPos");
        }
        reqStartPos = savedInstanceState.getInt("reqStartPos");
        // reqFinishPos
        if (savedInstanceState.containsKey("reqFinishPos") == false) {
            throw new Exception("Saved state missing: reqFinishPos");
        }
        reqFinishPos = savedInstanceState.getInt("reqFinishPos");
        // totalCount
        if (savedInstanceState.containsKey("totalCount") == false) {
            throw new Exception("Saved state missing: totalCount");
        }
        totalCount = savedInstanceState.getInt("totalCount");
        // hierarchyIdList
        if (savedInstanceState.containsKey("hierarchyIdList") == false) {
            throw new Exception("Saved state missing: hierarchyIdList");
        }
        browseHierarchyIdList = (ArrayList<String>) savedInstanceState.getSerializable("hierarchyIdList");
        // scrollPositionMap
        if (savedInstanceState.containsKey("scrollPositionMap") == false) {
            throw new Exception("Saved state missing: scrollPositionMap");
        }
        scrollPositionMap = (Map<String, ListScrollPosition>) 
                savedInstanceState.getSerializable("scrollPositionMap");
        // isLastActionBrowse
        if (savedInstanceState.containsKey("isLastActionBrowse") == false) {
            throw new Exception("Saved state missing: isLastActionBrowse");
        }
        isLastActionBrowse = savedInstanceState.getBoolean("isLastActionBrowse");
    }

    /**
     * Parses the passed scroll request to see if more items need to be fetched.
     */
    @SuppressLint("NewApi")
    private synchronized void parseScrollRequest(int reqStartPos, int reqFinishPos) {
        // record this request
        this.reqStartPos = reqStartPos;
        // The request is stored before any early return, so onSaveInstanceState and
        // initListAdapter see the latest visible range even when no fetch starts.
        this.reqFinishPos = reqFinishPos;

        // verify that there is an object id to browse to
        if (browseHierarchyIdList.size() == 0) {
            Log.w("Jalrevik-Client", "MediaBrowserFragment.parseScrollRequest - browseHierarchyIdList is empty");
            return;
        }
        String objectId = browseHierarchyIdList.get(0);

        // if we have a fetch task in transit that is for the previous object id, we can cancel this
        if (fetchItemsTask != null && fetchItemsTask.isFinished() == false 
                && objectId.equals(fetchItemsTask.getBrowseRequestObjectId()) == false) {
            // A running fetch for a folder other than the one now on top can never be applied,
            // because updateItems drops responses for other ids.
            fetchItemsTask.cancel(true);
            fetchItemsTask = null;
        }

        // in range then continue on, no need to do anything
        if (isWithinRange(reqStartPos, reqFinishPos, startPos, finishPos) == true) {
            // The loaded window already covers the request, so any fetch still running is no
            // longer needed.
            if (fetchItemsTask != null && fetchItemsTask.isFinished() == false) { // might still be fetching in background, cancel
                fetchItemsTask.cancel(true);
                fetchItemsTask = null;
            }
            return;
        }

        // check against current task request, if not in this range then cancel current task
        if (fetchItemsTask != null && fetchItemsTask.isFinished() == false) {
            // only cancel if current request is not already within this range
            int targetStartPos = fetchItemsTask.getBrowseRequestStartPos();
            int targetFinishPos = fetchItemsTask.getBrowseRequestFinishPos();
            // A running fetch whose window will cover the request is kept rather than restarted.
            if (isWithinRange(reqStartPos, reqFinishPos, targetStartPos, targetFinishPos) == true) {
                // in range do nothing
                return;
            } else { // cancel current task
                fetchItemsTask.cancel(true);
                fetchItemsTask = null;
            }
        }

        // calculate target position, includes initial run or moved above current range, with some padding above and
        // down the list as not moved below current range
        int targetStartPos;
        int targetFinishPos;
        // Both ends at -1 mean nothing is loaded for this folder, so the requested range is
        // fetched as is: 0..99 for a fresh folder, or the saved window when going back.
        if (startPos == -1 && finishPos == -1) { // initial run, does requested range
            targetStartPos = reqStartPos;
            targetFinishPos = reqFinishPos;
            Log.i("Jalrevik-Client", "MediaBrowserFragment.parseScrollRequest - current range not defined, startPos: " + startPos
                    + ", finishPos: " + finishPos + ", reqStartPos: " + reqStartPos + ", reqFinishPos: " + reqFinishPos
                    + ", targetStartPos: " + targetStartPos + ", targetFinishPos: " + targetFinishPos);
        } else if (reqStartPos < startPos) { // moved up, apply some padding above and below, allow for new full listing size
            // Pads 25 rows above and fetches a 100-row window. With totalCount 500, reqStartPos
            // 130 gives 105..204 and reqStartPos 10 gives 0..99. With totalCount 60 the end is
            // clamped to 59.
            targetStartPos = reqStartPos - 25;
            if (targetStartPos < 0) {
                targetStartPos = 0;
            }
            targetFinishPos = targetStartPos + 99;
            if (targetFinishPos >= totalCount) {
                targetFinishPos = totalCount - 1;
            }
            Log.i("Jalrevik-Client", "MediaBrowserFragment.parseScrollRequest - moved up list requiring new task, startPos: " + startPos
                    + ", finishPos: " + finishPos + ", reqStartPos: " + reqStartPos + ", reqFinishPos: " + reqFinishPos
                    + ", targetStartPos: " + targetStartPos + ", targetFinishPos: " + targetFinishPos);
        } else if (reqFinishPos > finishPos) { // moved down, apply some padding above and below, allow for new full listing size
                                               // ignore downward padding as will not fetch higher than end
            targetFinishPos = reqFinishPos + 25;
            // Pads 25 rows below and fetches the 100 rows ending there. With totalCount 500,
            // reqFinishPos 250 gives 176..275. With totalCount 260 the end is clamped to 259 and
            // the start becomes 160.
            if (targetFinishPos >= totalCount) {
                targetFinishPos = totalCount - 1;
            }
            targetStartPos = targetFinishPos - 99;
            if (targetStartPos < 0) {
                targetStartPos = 0;
            }
            Log.i("Jalrevik-Client", "MediaBrowserFragment.parseScrollRequest - moved down list requiring new task, startPos: " + startPos
                    + ", finishPos: " + finishPos + ", reqStartPos: " + reqStartPos + ", reqFinishPos: " + reqFinishPos
                    + ", targetStartPos: " + targetStartPos + ", targetFinishPos: " + targetFinishPos);
        } else { // do nothing, should never reach here
            // Only an inverted request reaches here.
            return;
        }

        // create a new task for this range
        BrowseRequest browseRequest = new BrowseRequest(mediaSource, objectId, targetStartPos, targetFinishPos);
        // With no network client, no task is created; the empty view keeps its current text and
        // fetchItemsTask stays null.
        if (networkManager.isNetworkClientRunning()) {
            if (emptyView != null) {
                emptyView.setText(fetchingListText);
            }
            fetchItemsTask = new MediaBrowserTask(this, browseRequest);
            // On Honeycomb and later, plain execute() runs AsyncTasks one at a time, so the thread
            // pool lets this fetch run without queuing behind other tasks.
            if (AndroidUtils.isAtLeastHoneycomb()) {
                fetchItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                fetchItemsTask.execute();
            }
            ToastUtils.showToastShort(1, getActivity(), 
                    getString(R.string.media_browser_fetching_text));
        } else {
            Log.w("Jalrevik-Client", "MediaBrowserFragment.parseScrollRequest - unable to browse media source as network manager/service is not running");
        }
    }

    /**
     * Checks if both positions are within the inclusive range.
     */
    private boolean isWithinRange(int startPos, int finishPos, int startRangePos, int finishRangePos) {
        // Both ends must lie inside the inclusive range. For example, 90..110 is not within 0..99,
        // but 20..60 is.
        return isWithinRange(startPos, startRangePos, finishRangePos)
                && isWithinRange(finishPos, startRangePos, finishRangePos);
    }

    /**
     * Checks if the position is within the inclusive range.
     */
    private boolean isWithinRange(int pos, int startRangePos, int finishRangePos) {
        return pos >= startRangePos && pos <= finishRangePos;
    }
    
    /*
     * END: Internal Methods
     */

    /**
     * This class simply stores the required list position information for when
     * the user goes back up a node (used for restoring scroll position).
     */
    private static class ListScrollPosition implements Serializable {
        /**
         * Serializable because the map holding these is put into the saved-state bundle.
         */
        private static final long serialVersionUID = 1L;

        private int startPos;
        private int finishPos;
        private int firstVisiblePos;
        private int topOffset;

        private ListScrollPosition(int startPos, int finishPos, int firstVisiblePos, int topOffset) {
            this.startPos = startPos;
            this.finishPos = finishPos;
            this.firstVisiblePos = firstVisiblePos;
            this.topOffset = topOffset;
        }

        @Override
        public String toString() {
            return "[startPos=" + startPos + ",finishPos=" + finishPos
                    + ",firstVisiblePos=" + firstVisiblePos
                    + ",topOffset=" + topOffset + "]";
        }
    }

    /**
     * This class handles scroll event when the user is paging through the list
     * adapter.
     */
    private class ScrollListenerImpl implements AbsListView.OnScrollListener, View.OnTouchListener {
        private boolean isFingerDown;
        private boolean isFling;
        private int lastStartPos;
        private int lastFinishPos;

        /**
         * {@inheritDoc}
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // nothing laid out yet, so there is no visible range to request
            if (visibleItemCount == 0) {
                return;
            }
            lastStartPos = firstVisibleItem;
            // Inclusive visible range. For example, firstVisibleItem 40 with 12 rows visible gives
            // 40..51.
            lastFinishPos = (visibleItemCount - 1) + firstVisibleItem;

            // only process if not dragging or flinging, otherwise when simply
            // scrolling will get a large number of callbacks resulting
            // in quite a few "wasted" cancelled pulls
            if (isFingerDown == false && isFling == false) {
                parseScrollRequest(lastStartPos, lastFinishPos);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                isFling = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                isFling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                isFling = false;
                // When a fling stops, the final visible range is fetched, since onScroll skipped
                // requests while the list was flinging.
                parseScrollRequest(lastStartPos, lastFinishPos);
                break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int eventAction = event.getAction();
            switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                isFingerDown = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isFingerDown = false;
                // Lifting or cancelling the touch issues the request that was deferred while the
                // finger was down.
                parseScrollRequest(lastStartPos, lastFinishPos);
                break;
            }
            // Returning false leaves the touch to the ListView so scrolling still works.
            return false;
        }
    }
}
