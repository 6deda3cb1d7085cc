/*
 * Keeps a window of play items from a longer numbered sequence, lets the player step back and
 * forward through it, and asks a PlayItemFetcher for more items when the current position nears
 * either end of the window. One init fills the window straight from a PlayList. The other builds
 * it from a browse snapshot: either the snapshot's own items, or, for a folder, items the fetcher
 * delivers later through onFirstPlayItems. Later tranches arrive through onNextPlayItems, which
 * joins them at the front or back and trims the opposite end to MAX_BUFFERED_PLAY_ITEMS.
 * startItemIndex and finishItemIndex hold the absolute item indexes of the window's ends, while
 * currentIndex is a position inside the window.
 */
package com.jalrevik.android.app.service.player.playlist;

import com.jalrevik.android.app.common.conf.Constants;

import android.content.Context;

import com.jalrevik.android.app.common.type.BrowseSnapshot;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.type.PlayList;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class PlayListManager implements PlayItemFetcherListener {
    private Context context;
    /**
     * Size of the whole sequence; forward fetching stops once finishItemIndex reaches totalCount -
     * 1.
     */
    int totalCount;
    private List<PlayItem> playItems;
    /**
     * Position within playItems, not an absolute item index; stays -1 until an init or
     * onFirstPlayItems sets it.
     */
    private int currentIndex = -1;
    /**
     * Absolute item index of the first entry in playItems; finishItemIndex below is that of the
     * last entry.
     */
    private int startItemIndex;
    private int finishItemIndex;
    private Device mediaSource;
    private Device mediaPlayer;
    private PlayListManagerListener playListManagerListener;
    /**
     * Stays null when the snapshot already held every item, in which case getNext and getPrevious
     * only log instead of fetching.
     */
    private PlayItemFetcher playItemFetcher;

    public PlayListManager(Context context, PlayListManagerListener playListManagerListener) {
        this.context = context;
        this.playListManagerListener = playListManagerListener;

        // An empty list lets isEmpty and getCurrent answer true and null before any init.
        playItems = new ArrayList<PlayItem>();
    }

    public synchronized void init(PlayList playList) {
        playItems = playList.getPlayItems();
        // Throws IllegalArgumentException when the play list has no items.
        setCurrentIndex(0);

        // The callback runs on a new thread and its getCurrent call waits for this synchronized
        // init to return, so the listener sees the item that is current at that later moment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (playListManagerListener != null) {
                    playListManagerListener.onFirstPlayItemAvailable(getCurrent());
                }
            }
        }).start();
    }

    // play from a browse snapshot
    public synchronized void init(BrowseSnapshot browseSnapshot) {
        // For a folder, no current index is set here; onFirstPlayItems sets it once the fetcher
        // has items.
        if (browseSnapshot.isFolder()) {
            Log.i("Jalrevik-PlayerService", "PlayListManager.init - browse snaphot contains folder, creating play item fetcher...");
            mediaSource = browseSnapshot.getMediaSource();
            mediaPlayer = browseSnapshot.getMediaPlayer();

            // we may have a folder at the top level
            List<Node> items = browseSnapshot.getItems();
            // Requires the snapshot's first node to be a Folder, otherwise the cast throws.
            Folder folder = (Folder) items.get(0);
            playItemFetcher = new PlayItemFetcher(context, mediaSource, mediaPlayer, folder);
            playItemFetcher.addPlayItemFetcherListener(this);
            playItemFetcher.start();
        } else {
            mediaSource = browseSnapshot.getMediaSource();
            mediaPlayer = browseSnapshot.getMediaPlayer();
            startItemIndex = browseSnapshot.getStartPos();
            finishItemIndex = browseSnapshot.getFinishPos();
            totalCount = browseSnapshot.getTotalCount();
            int startPlayIndex = browseSnapshot.getStartPlayIndex();
            // Converts an absolute index into a window position, e.g. start pos 20 and start play
            // index 23 give 3.
            int newCurrentIndex = startPlayIndex - startItemIndex;
            String objectId = browseSnapshot.getObjectId();

            List<Node> items = browseSnapshot.getItems();
            playItems = new ArrayList<PlayItem>();

            // Numbering from the snapshot's start pos gives each item its absolute index in the
            // sequence.
            int itemIndex = browseSnapshot.getStartPos();
            for (ListIterator<Node> iterator = items.listIterator(); iterator.hasNext(); ) {
                // hasPrevious is read before next() and hasNext after it, so the first item is
                // flagged with no previous and the last with no next; append and prepend later
                // flip those flags when neighbours arrive.
                boolean hasPrevious = iterator.hasPrevious();
                Node node = iterator.next();
                boolean hasNext = iterator.hasNext();
                playItems.add(new PlayItem(itemIndex++, mediaSource, mediaPlayer, node, hasPrevious, hasNext));
            }

            // check if any items to fetch using play item fetcher
            if (finishItemIndex != totalCount - 1 || startItemIndex > 0) {
                Log.i("Jalrevik-PlayerService", "PlayListManager.init - browse snaphot contains some items, creating play item fetcher...");
                playItemFetcher = new PlayItemFetcher(context, mediaSource, mediaPlayer, objectId);
                playItemFetcher.addPlayItemFetcherListener(this);
                playItemFetcher.start();
            } else {
                Log.i("Jalrevik-PlayerService", "PlayListManager.init - browse snaphot contains all items");
            }

            // Set after the list is built; throws when the start play index lies outside the
            // snapshot's range.
            setCurrentIndex(newCurrentIndex);

            Log.i("Jalrevik-PlayerService", "PlayListManager.init - state at complete init: " + toString());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (playListManagerListener != null) {
                        playListManagerListener.onFirstPlayItemAvailable(getCurrent());
                    }
                }
            }).start();
        }
    }

    public synchronized boolean isEmpty() {
        return playItems.isEmpty();
    }

    public synchronized int size() {
        return playItems.size();
    }

    /**
     * Returns null for an empty window; otherwise assumes currentIndex has been set to a valid
     * position.
     */
    public synchronized PlayItem getCurrent() {
        PlayItem currentPlayItem = null;
        if (!isEmpty()) {
            currentPlayItem = playItems.get(currentIndex);
        }
        return currentPlayItem;
    }

    public synchronized void setCurrentIndex(int currentIndex) {
        if (currentIndex < 0 || currentIndex >= size()) {
            throw new IllegalArgumentException("Illegal current index: " + currentIndex);
        }
        this.currentIndex = currentIndex;
    }

    /**
     * Answers from the current item's own flag rather than its list position, so it follows the
     * flags kept by init, append, prepend and the trims.
     */
    public synchronized boolean hasPrevious() {
        boolean hasPrevious = false;

        PlayItem currentPlayItem = getCurrent();
        if (currentPlayItem != null) {
            hasPrevious = currentPlayItem.hasPrevious();
        }

        return hasPrevious;
    }

    public synchronized PlayItem getPrevious() {
        PlayItem previousPlayItem = null;

        // Returns null and leaves the position unchanged when the current item has no previous.
        if (hasPrevious()) {
            setCurrentIndex(currentIndex - 1);
            previousPlayItem = getCurrent();
        }

        // Runs whether or not a step was taken; near the head, with items still before
        // startItemIndex, it requests the tranche ending just before it, clipped at 0, e.g.
        // startItemIndex 30 with a tranche size of 50 requests 0..29.
        if (currentIndex < Constants.MARGIN_CURRENT_PLAY_ITEMS) {
            if (startItemIndex > 0) {
                Log.i("Jalrevik-PlayerService", "PlayListManager.getPrevious - more items to come, currentIndex: " + currentIndex + ", startItemIndex: " + startItemIndex + ", finishItemIndex: " + finishItemIndex);
                if (playItemFetcher == null) {
                    Log.w("Jalrevik-PlayerService", "PlayListManager.getPrevious - playItemFetcher is null");
                } else {
                    playItemFetcher.fetchPlayItems(Math.max(0, startItemIndex - Constants.TRANCHE_PLAY_ITEMS), startItemIndex - 1);
                }
            } else {
                Log.i("Jalrevik-PlayerService", "PlayListManager.getPrevious - no more items to come, currentIndex: " + currentIndex + ", startItemIndex: " + startItemIndex + ", finishItemIndex: " + finishItemIndex);
            }
        }

        return previousPlayItem;
    }

    public synchronized boolean hasNext() {
        boolean hasNext = false;

        PlayItem currentPlayItem = getCurrent();
        if (currentPlayItem != null) {
            hasNext = currentPlayItem.hasNext();
        }

        return hasNext;
    }

    public synchronized PlayItem getNext() {
        PlayItem nextPlayItem = null;

        if (hasNext()) {
            setCurrentIndex(currentIndex + 1);
            nextPlayItem = getCurrent();
        }

        // size() - currentIndex counts the items from the current one to the end, inclusive.
        if ((size() - currentIndex) < Constants.MARGIN_CURRENT_PLAY_ITEMS) {
            if (finishItemIndex < totalCount - 1) {
                Log.i("Jalrevik-PlayerService", "PlayListManager.getNext - more items to come, currentIndex: " + currentIndex + ", finishItemIndex: " + finishItemIndex + ", totalCount: " + totalCount);
                if (playItemFetcher == null) {
                    Log.w("Jalrevik-PlayerService", "PlayListManager.getNext - playItemFetcher is null");
                } else {
                    // Requests the 50 items after the window, e.g. finish 49 gives 50..99; the
                    // upper end is not clipped to totalCount.
                    playItemFetcher.fetchPlayItems(finishItemIndex + 1, finishItemIndex + 1 + 49);
                }
            } else {
                Log.i("Jalrevik-PlayerService", "PlayListManager.getNext - no more items to come, currentIndex: " + currentIndex + ", finishItemIndex: " + finishItemIndex + ", totalCount: " + totalCount);
            }
        }

        return nextPlayItem;
    }

    /**
     * Detaches this manager from the fetcher before closing it; does nothing when no fetcher was
     * created.
     */
    public void close() {
        if (playItemFetcher != null) {
            playItemFetcher.unregisterPlayItemFetcherListener();
            playItemFetcher.close();
        }
    }

    @Override
    public String toString() {
        // getCurrent is synchronized, so logging this takes the manager's lock.
        PlayItem currentPlayItem = getCurrent();
        int itemIndex = currentPlayItem != null ? currentPlayItem.getItemIndex() : -1;
        String currentPlayItemName = currentPlayItem != null ? currentPlayItem.getNode().getName() : "null";
        return "[" +
                "playItems.size()=" + playItems.size() +
                ",currentIndex=" + currentIndex +
                ",currentPlayItem=" + currentPlayItemName +
                ",itemIndex=" + itemIndex +
                ",startItemIndex=" + startItemIndex +
                ",finishItemIndex=" + finishItemIndex +
                ",totalCount=" + totalCount + "]";
    }

    // PlayItemFetcherListener overrides
    @Override
    public void onNoPlayItemsAvailable() {
        // Forwards the fetcher's empty result unchanged.
        Log.w("Jalrevik-PlayerService", "PlayListManager.onNoPlayItemsAvailable");
        if (playListManagerListener != null) {
            playListManagerListener.onNoPlayItemsAvailable();
        }
    }

    @Override
    public synchronized void onFirstPlayItems(List<PlayItem> playItems, int startItemIndex, int finishItemIndex, int totalCount) {
        // Replaces the whole window with the fetcher's first tranche, as used on the folder path.
        this.playItems = playItems;
        this.startItemIndex = startItemIndex;
        this.finishItemIndex = finishItemIndex;
        this.totalCount = totalCount;
        setCurrentIndex(0);

        // if listener registered, notify it
        if (playListManagerListener != null) {
            // Unlike init, notifies on the calling thread while still holding this object's lock.
            playListManagerListener.onFirstPlayItemAvailable(getCurrent());
        }
    }

    @Override
    public synchronized void onNextPlayItems(List<PlayItem> newPlayItems, int newStartItemIndex, int newFinishItemIndex) {
        // The current item's absolute index decides whether the tranche belongs after or before
        // the window.
        int currentItemIndex = getCurrent().getItemIndex();

        Log.i("Jalrevik-PlayerService", "PlayListManager.onNextPlayItems - start - " +
                "playItems.size(): " + playItems.size() +
                ", startItemIndex: " + startItemIndex +
                ", finishItemIndex: " + finishItemIndex +
                ", currentIndex: " + currentIndex +
                ", currentItemIndex: " + currentItemIndex +
                ", totalCount: " + totalCount);
        Log.i("Jalrevik-PlayerService", "PlayListManager.onNextPlayItems - " +
                "newPlayItems.size(): " + newPlayItems.size() +
                ", newStartItemIndex: " + newStartItemIndex +
                ", newFinishItemIndex: " + newFinishItemIndex);
        
        // if tranche comes after current item in play item list then we have to append (and do left trim if list gets over 100)
        if (newStartItemIndex >= currentItemIndex) {
            Log.i("Jalrevik-PlayerService", "PlayListManager.onNextPlayItems - next tranche is after current item index");

            // sanity check on indexes - if current end item index + 1 is less than new tranche start we have a gap
            if (newStartItemIndex > (finishItemIndex + 1)) {
                Log.w("Jalrevik-PlayerService", "PlayListManager.onNextPlayItems - there is a gap between the finish of the current play items and start of the new play items");
                return;
            }

            append(newPlayItems);
            leftTrim();
        } else {
            Log.i("Jalrevik-PlayerService", "PlayListManager.onNextPlayItems - next tranche is before current item index");

            // sanity check on indexes - if new finish index + 1 is less than current start, we have a gap
            if (newFinishItemIndex < (startItemIndex - 1)) {
                Log.w("Jalrevik-PlayerService", "PlayListManager.onNextPlayItems - there is a gap between the finish of the new play items and start of the current play items");
                return;
            }

            prepend(newPlayItems);
            // Trimming the far end keeps the window bounded around the current item.
            rightTrim();
        }

        Log.i("Jalrevik-PlayerService", "PlayListManager.onNextPlayItems - finish - " +
                "playItems.size(): " + playItems.size() +
                ", startItemIndex: " + startItemIndex +
                ", finishItemIndex: " + finishItemIndex +
                ", currentIndex: " + currentIndex +
                ", currentItemIndex: " + currentItemIndex +
                ", totalCount: " + totalCount);
    }

    @Override
    public void onError(Exception e) {
        Log.w("Jalrevik-PlayerService", "PlayListManager.onError: " + e.getMessage());
        if (playListManagerListener != null) {
            playListManagerListener.onError(e);
        }
    }
    // end of PlayItemFetcherListener overrides

    private void append(List<PlayItem> newPlayItems) {
        // Works on a copy and only swaps it into playItems at the end.
        List<PlayItem> _playItems = new ArrayList<PlayItem>();
        _playItems.addAll(playItems);

        // check if any items in our current list are also present in new list
        int numToLose = (finishItemIndex - newPlayItems.get(0).getItemIndex()) + 1;
        if (numToLose > 0) {
            // yep - new list has some items already in the old list
            _playItems = _playItems.subList(0, _playItems.size() - numToLose);
        } else {
            // nope - there is no overlap between old and new items - so make end of old list mark as next
            _playItems.get(_playItems.size() - 1).setNext(true);
        }

        // new list should be marked as previous
        newPlayItems.get(0).setPrevious(true);

        _playItems.addAll(newPlayItems);

        // set new finish index
        finishItemIndex = _playItems.get(_playItems.size() - 1).getItemIndex();

        playItems = _playItems;
    }

    /**
     * Drops the excess from the front, e.g. size 120 and a limit of 100 trims 20 and moves
     * currentIndex 25 to 5.
     */
    private void leftTrim() {
        int trimSize = Math.max(0, playItems.size() - Constants.MAX_BUFFERED_PLAY_ITEMS);
        if (trimSize != 0) {
            // If the current item would be cut, nothing is trimmed and the window stays over the
            // limit.
            if (currentIndex - trimSize < 0) {
                Log.w("Jalrevik-PlayerService", "PlayListManager.leftTrim - can't trim left as it will make current index < 0, currentIndex: " + currentIndex + ", trimSize: " + trimSize);
                return;
            }

            List<PlayItem> _playItems = new ArrayList<PlayItem>();
            _playItems.addAll(playItems);
            _playItems = _playItems.subList(trimSize, _playItems.size());

            // now we have a new head of the list we should mark it as having no previous
            _playItems.get(0).setPrevious(false);

            // Shifts the position so it still points at the same item.
            currentIndex -= trimSize;

            startItemIndex = _playItems.get(0).getItemIndex();

            playItems = _playItems;
        }
    }

    private void prepend(List<PlayItem> newPlayItems) {
        List<PlayItem> _playItems = new ArrayList<PlayItem>();
        _playItems.addAll(playItems);

        // Captured before newPlayItems grows at the addAll below.
        int numNewPlayItems = newPlayItems.size();

        // check if any items in our current list are also present in new list
        int numToLose = (newPlayItems.get(newPlayItems.size() - 1).getItemIndex() - startItemIndex) + 1;
        if (numToLose > 0) {
            // yep - new list has some items already in the old list
            _playItems = _playItems.subList(numToLose, _playItems.size());
        } else {
            // nope - there is no overlap between old and new items - so make start of old list mark as previous
            _playItems.get(0).setPrevious(true);
        }

        // new list should be marked as next
        newPlayItems.get(newPlayItems.size() - 1).setNext(true);

        // The incoming list itself becomes the window, so it is modified in place.
        newPlayItems.addAll(_playItems);

        // set new first start index
        startItemIndex = newPlayItems.get(0).getItemIndex();

        // The current item moves by the net number of items added ahead of it, e.g. 35 new minus 5
        // dropped gives +30.
        currentIndex += (numNewPlayItems - numToLose);

        playItems = newPlayItems;
    }

    private void rightTrim() {
        int trimSize = Math.max(0, playItems.size() - Constants.MAX_BUFFERED_PLAY_ITEMS);
        if (trimSize != 0) {
            // If the current item would be cut, nothing is trimmed and the window stays over the
            // limit.
            if (currentIndex >= playItems.size() - trimSize) {
                Log.w("Jalrevik-PlayerService", "PlayListManager.rightTrim - can't trim right as it will make current index > last item, currentIndex: " + currentIndex + ", trimSize: " + trimSize);
                return;
            }

            List<PlayItem> _playItems = new ArrayList<PlayItem>();
            _playItems.addAll(playItems);
            // Only the tail is removed, so currentIndex needs no change.
            _playItems = _playItems.subList(0, _playItems.size() - trimSize);

            // now we have a new tail of the list we should mark it as having no next
            _playItems.get(_playItems.size() - 1).setNext(false);

            // set new finish index
            finishItemIndex = _playItems.get(_playItems.size() - 1).getItemIndex();

            playItems = _playItems;
        }
    }
}
