/*
 * Keeps a growing, ordered list of media items with a playback cursor. Every method locks the
 * instance, so the fetcher worker can append while playback code reads the list and moves the
 * cursor. The cursor moves only through setIndex, setCurrent, getNext and getPrevious, and reset
 * empties the list and sets the cursor to 0.
 */
package com.jalrevik.android.app.media.stream;

import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaItemStream {
	private static volatile MediaItemStream inst;
	
	private List <Item> mediaItems;
	
	/**
	 * Cursor position; reset sets it to 0, and every other change is range-checked or comes from
	 * indexOf.
	 */
	private int mediaItemIndex;
	/**
	 * Kept equal to mediaItems.size() after each add and reset.
	 */
	private int currentSize;
	
	private MediaItemStream() {
		mediaItems = new ArrayList<Item>();
	}
	
	public synchronized int getIndex() {
		return mediaItemIndex;
	}
	
	public synchronized void setIndex(int index) throws MediaPlayerException {
		// Valid range is 0 to currentSize - 1, so on an empty stream even 0 fails (0 > -1).
		if (index < 0 || index > currentSize - 1) {
			throw new MediaPlayerException("Illegae media item index");
		}
		
		mediaItemIndex = index;
	}
	
	public synchronized int size() {
		return currentSize;
	}
	
	public synchronized boolean isEmpty() {
		return currentSize == 0;
	}
	
	public synchronized void reset() {
		mediaItems.clear();
		mediaItemIndex = 0;
		currentSize = 0;
	}
	
	public synchronized void add(Item mediaItem) {
		mediaItems.add(mediaItem);
		currentSize = mediaItems.size();
	}
	
	public synchronized void addAll(List<Item> mediaItemList) {
		mediaItems.addAll(mediaItemList);
		currentSize = mediaItems.size();
	}
	
	public synchronized void addAll(Item[] mediaItemList) {
		mediaItems.addAll(Arrays.asList(mediaItemList));
		currentSize = mediaItems.size();
	}
	
	public synchronized boolean hasNext() {
		// False when empty; with 3 items at index 2, 2 < 2 is false, so the last item has no next.
		return (currentSize > 0) && (mediaItemIndex < (currentSize - 1));
	}

	public synchronized boolean hasPrevious() {
		return (currentSize > 0) && (mediaItemIndex > 0);
	}
	
	public synchronized Item getCurrent() throws MediaPlayerException  {
		if (isEmpty()) {
			throw new MediaPlayerException("There are no media items");
		}
		
		return mediaItems.get(mediaItemIndex);
	}
	
	public synchronized void setCurrent(Item mediaItem) throws MediaPlayerException {
		// indexOf matches by Item.equals, so with duplicates the first occurrence becomes current.
		int _mediaItemIndex = mediaItems.indexOf(mediaItem);
		
		if (_mediaItemIndex != -1) {
			mediaItemIndex = _mediaItemIndex;
		} else {
			throw new MediaPlayerException("No media item matching: " + mediaItem);
		}
	}

	public synchronized Item getNext() throws MediaPlayerException  {
		if (!hasNext()) {
			throw new MediaPlayerException("There are no next media items");
		}
		
		// Only reached when hasNext held, so the incremented index stays below currentSize.
		mediaItemIndex += 1;
		
		return mediaItems.get(mediaItemIndex);
	}
	
	public synchronized Item getPrevious() throws MediaPlayerException  {
		if (!hasPrevious()) {
			throw new MediaPlayerException("There are no previous media items");
		}
		
		mediaItemIndex -= 1;
		
		return mediaItems.get(mediaItemIndex);
	}
	
	/**
	 * Scans items in order and returns the first whose Res entries include this URL, skipping
	 * items without Res and Res entries with null URLs; returns null when nothing matches.
	 */
	public synchronized Item findByResURL(String resUrl) {
		for (Item mediaItem : mediaItems) {
			Res[] resObjs = mediaItem.getRes();
			if (resObjs != null) {
				for (Res resObj : resObjs) {
					String _resUrl = resObj.getUrl();
					if (_resUrl != null && _resUrl.equals(resUrl)) {
						return mediaItem;
					}
				}
			}
		}
		return null;
	}
	
	public static MediaItemStream getInstance() {
		// Double-checked locking on the volatile field gives one shared instance.
		if (MediaItemStream.inst == null) {
			synchronized (MediaItemStream.class) {
				if (MediaItemStream.inst == null) {
					MediaItemStream.inst = new MediaItemStream();
				}
			}
		}
		
		return MediaItemStream.inst;
	}

	
	/**
	 * Holds the lock while also calling hasPrevious and hasNext, so all printed fields come from
	 * one state.
	 */
	public synchronized String toString() {
		StringBuilder repr = new StringBuilder();
		repr.append("[");
		repr.append("mediaItemIndex=");
		repr.append(mediaItemIndex);
		repr.append(",");
		repr.append("currentSize=");
		repr.append(currentSize);
		repr.append(",");
		repr.append("hasPrevious=");
		repr.append(hasPrevious());
		repr.append(",");
		repr.append("hasNext=");
		repr.append(hasNext());
		repr.append(",");
		repr.append("mediaItems=");
		repr.append(mediaItems);
		repr.append("]");
		
		return repr.toString();
	}
}
