/*
 * Loads pages of a folder's children from a media source and turns each returned node into a
 * PlayItem for a listener. A caller registers a listener, calls start() for the first page, asks
 * for later ranges through fetchPlayItems, and calls close() to drop any running request. At most
 * one PlayItemBrowserTask is kept at a time. When it completes it calls back into onBrowseResponse
 * or onError, and isFirstPlayItems decides whether a page is reported as the first page, with a
 * total count, or as an appended page. All state-changing methods are synchronized, so a fetch
 * request and a task callback never interleave.
 */
package com.jalrevik.android.app.service.player.playlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class PlayItemFetcher implements PlayItemBrowserCallback {

    private Context context;
    
    private Device mediaSource;
    private Device mediaPlayer;
    
    private String objectId;
    
    /**
     * Set true only by the Folder constructor; the String constructor leaves it false, so start()
     * fetches nothing for that instance and its pages go out through onNextPlayItems.
     */
    private boolean isFirstPlayItems;
    
    /**
     * Only one listener is held; it may be null, and every delivery checks for that first.
     */
    private PlayItemFetcherListener playItemFetcherListener;

    /**
     * The last task launched, or null; a finished or cancelled task may stay here until the next
     * fetch replaces it.
     */
    private PlayItemBrowserTask playItemBrowserTask;
    
    // -------------------------------------------------------------------------
    // public constructors
    // -------------------------------------------------------------------------
    public PlayItemFetcher(Context context, Device mediaSource, Device mediaPlayer, Folder folder) {
        
        this.context = context;
        
        this.mediaSource = mediaSource;
        this.mediaPlayer = mediaPlayer;
        
        this.objectId = folder.getId();
        
        this.isFirstPlayItems = true;
        
    }
    
    /**
     * Unlike the Folder constructor, this one does not mark the first page as outstanding.
     */
    public PlayItemFetcher(Context context, Device mediaSource, Device mediaPlayer, String objectId) {
        
        this.context = context;
        
        this.mediaSource = mediaSource;
        this.mediaPlayer = mediaPlayer;
        
        this.objectId = objectId;
        
    }

    // -------------------------------------------------------------------------
    // public methods
    // -------------------------------------------------------------------------
    public void addPlayItemFetcherListener(PlayItemFetcherListener playItemFetcherListener) {
        // Replaces any listener already set rather than adding a second one.
        this.playItemFetcherListener = playItemFetcherListener;
        
    }

    public void unregisterPlayItemFetcherListener() {
        this.playItemFetcherListener = null;
        
    }

    /**
     * Calling this again while the first page is still loading asks for the same range, which
     * fetchPlayItems ignores, so no duplicate request is made.
     */
    public synchronized void start() {
        
        // Only fetch if the first play items are still outstanding.
        if (isFirstPlayItems) {
            // Hard coded to give us 100 items.
            fetchPlayItems(0, 99);    
        }
        
    }
    
    public synchronized void close() {
        
        // A task that is already cancelled is left referenced; either way a later fetch starts a
        // fresh task. isFirstPlayItems is not reset here.
        if (this.playItemBrowserTask != null && !this.playItemBrowserTask.isCancelled()) {
            this.playItemBrowserTask.cancel(true);
            this.playItemBrowserTask = null;
        }
        
    }
    
    @SuppressLint("NewApi")
    public synchronized void fetchPlayItems(int startItemIndex, int finishItemIndex) {
        Log.i("Jalrevik-PlayerService", "PlayItemFetcher.fetchPlayItems - startItemIndex: " + startItemIndex + ", finishItemIndex: "
                + finishItemIndex);
        
        // A task counts as in flight only while it is neither cancelled nor FINISHED; a completed
        // task never blocks a new fetch.
        if (this.playItemBrowserTask != null && !this.playItemBrowserTask.isCancelled()
                && this.playItemBrowserTask.getStatus() != AsyncTask.Status.FINISHED) {
            int playItemBrowserTaskStartPos = this.playItemBrowserTask.getBrowseRequestStartPos();
            int playItemBrowserTaskFinishPos = this.playItemBrowserTask.getBrowseRequestFinishPos();
            
            // With 0..99 running, another request for 0..99 returns here, while a request for
            // 100..199 cancels it and launches a new task.
            if (startItemIndex == playItemBrowserTaskStartPos && finishItemIndex == playItemBrowserTaskFinishPos) {
                // Don't launch the play item fetch again as we're already fetching this range.
                return;
            } else {
                
                // A different range was requested, so the running browse request is no longer valid.
                this.playItemBrowserTask.cancel(true);
                this.playItemBrowserTask = null;
                
            }
        }
        
        // The request is built from the source device and folder id; the player device is only
        // attached to the resulting play items.
        BrowseRequest browseRequest = new BrowseRequest(this.mediaSource, this.objectId, startItemIndex, finishItemIndex);
        
        this.playItemBrowserTask = new PlayItemBrowserTask(this.context, this, browseRequest);
        // On Honeycomb and later the task goes to the shared thread pool so it need not queue
        // behind other AsyncTasks; older releases use plain execute, and the lint suppression
        // above covers the newer call.
        if (AndroidUtils.isAtLeastHoneycomb()) {
            this.playItemBrowserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
            
        } else {
            this.playItemBrowserTask.execute(new Void[] {});
            
        }
    }
    
    // -------------------------------------------------------------------------
    // Object methods
    // -------------------------------------------------------------------------
    @Override
    public String toString() {
        // Omits the listener and the running task; only devices, folder id and the first-page flag
        // are shown.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("[");
        stringBuilder.append("mediaSource=");
        stringBuilder.append(DebugUtils.deviceAsString(this.mediaSource));
        stringBuilder.append(",");
        stringBuilder.append("mediaPlayer=");
        stringBuilder.append(DebugUtils.deviceAsString(this.mediaPlayer));
        stringBuilder.append(",");
        stringBuilder.append("objectId=");
        stringBuilder.append(this.objectId);
        stringBuilder.append(",");
        stringBuilder.append("isFirstPlayItems=");
        stringBuilder.append(this.isFirstPlayItems);
        stringBuilder.append("]");

        return stringBuilder.toString();
        
    }

    // -------------------------------------------------------------------------
    // PlayItemBrowserCallback methods
    // -------------------------------------------------------------------------
    @Override
    public synchronized void onBrowseResponse(BrowseResponse browseResponse) {
        Log.i("Jalrevik-PlayerService", "PlayItemFetcher.onBrowseResponse - browseResponse: " + browseResponse);
        
        // Check to see if there are any nodes within the browse response.
        List<Node> nodes = browseResponse.getItems();
        // An empty page triggers onNoPlayItemsAvailable and leaves isFirstPlayItems unchanged, so
        // start() can still request the first page again.
        if (nodes.size() == 0) {
            
            Log.w("Jalrevik-PlayerService", "PlayItemFetcher.onBrowseResponse - no nodes returned in browse response");
            if (this.playItemFetcherListener != null) {
                this.playItemFetcherListener.onNoPlayItemsAvailable();
            }
            
        } else {
            
            // Convert nodes within the browse response into play items. 
            int currentItemIndex = browseResponse.getStartPos();
            int startItemIndex = currentItemIndex;
            int finishItemIndex = browseResponse.getFinishPos();
            int totalItemCount = browseResponse.getTotalCount();
            
            if (nodes.size() == 0) {
                Log.w("Jalrevik-PlayerService", "PlayItemFetcher.onBrowseResponse - no nodes returned in browse response that are playable");
                if (this.playItemFetcherListener != null) {
                    this.playItemFetcherListener.onNoPlayItemsAvailable();
                }
            } else {
                
                // Convert the nodes into play items.
                List<PlayItem> playItems = new ArrayList<PlayItem>();
                for (ListIterator<Node> iterator = nodes.listIterator(); iterator.hasNext();) {
                    // Neighbours are judged within this page only: for three nodes the flags come
                    // out (false, true), (true, true), (true, false), even when more items exist
                    // in the folder.
                    boolean hasPrevious = iterator.hasPrevious();
                    Node node = iterator.next();

                    PlayItem playItem = new PlayItem(currentItemIndex, this.mediaSource, this.mediaPlayer, node, hasPrevious, iterator.hasNext());
                    playItems.add(playItem);

                    currentItemIndex++;
                    
                }
                
                // If this is the first set of play items then pass them back through the 'first play item' path,
                // otherwise pass them back through the 'next play item' path i.e. they are to be appended.
                if (this.isFirstPlayItems) {
                    Log.i("Jalrevik-PlayerService", "PlayItemFetcher.onBrowseResponse - sending on first play items event, playItems.size(): "
                            + playItems.size() + ", startItemIndex: " + startItemIndex + ", finishItemIndex: " + finishItemIndex + ", totalCount: " + totalItemCount);

                    if (this.playItemFetcherListener != null) {
                        this.playItemFetcherListener.onFirstPlayItems(playItems, startItemIndex, finishItemIndex, totalItemCount);
                    }
                    
                    // Cleared even if no listener was registered, so that page is never reported
                    // as the first one later.
                    isFirstPlayItems = false;
                } else {
                    Log.i("Jalrevik-PlayerService", "PlayItemFetcher.onBrowseResponse - sending on next play items event, playItems.size(): "
                            + playItems.size() + ", startItemIndex: " + startItemIndex + ", finishItemIndex: " + finishItemIndex);
                    
                    if (this.playItemFetcherListener != null) {
                        // Later pages carry no total count; the listener must keep the one it got
                        // with the first page.
                        this.playItemFetcherListener.onNextPlayItems(playItems, startItemIndex, finishItemIndex);
                    }
                    
                }
            }
        }
    }

    @Override
    public synchronized void onError(Exception e) {
        // Errors leave isFirstPlayItems as it was, so a failed first page can be retried through
        // start().
        Log.w("Jalrevik-PlayerService", "PlayItemFetcher.onError: " + e.getMessage());
        
        if (this.playItemFetcherListener != null) {
            this.playItemFetcherListener.onError(e);
        }
    }
}
