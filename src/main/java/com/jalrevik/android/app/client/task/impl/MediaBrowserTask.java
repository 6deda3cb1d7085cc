/*
 * Runs one paged browse of a media source's object off the UI thread and hands the resulting page
 * to the calling fragment. doInBackground sends the stored BrowseRequest through networkManager.
 * When the reply's item count differs from the expected page size, it calls fillInMissingItems,
 * which sends follow-up requests and rebuilds a single response for the original range. Failures
 * are caught and wrapped in the AsyncTaskResult instead of being thrown. onPostExecute then
 * decides on the main thread whether to toast an error, log a cancellation or pass the response to
 * the fragment's MediaBrowserCallback.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.MediaBrowserCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Node;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class MediaBrowserTask extends JalrevikFragmentAsyncTask<Void, Void, BrowseResponse>
{
    /**
     * Static, so the counter is shared by every instance of this class. Each task built gets the
     * next number as its id, which tags every log line from that task.
     */
    private static AtomicLong ID = new AtomicLong();
    
    /**
     * Set once in the constructor. The three getters below read its object id and position range,
     * and doInBackground sends it as the first request.
     */
    private BrowseRequest browseRequest;
    
    private String id;
    
    public MediaBrowserTask(Fragment fragment, BrowseRequest browseRequest)
    {
        super(fragment);
        this.browseRequest = browseRequest;
        // getAndIncrement is atomic, so tasks built on different threads still get distinct ids.
        // The first task gets "0".
        this.id = "" + ID.getAndIncrement();
    }
    
    public String getBrowseRequestObjectId() 
    {
        return browseRequest.getObjectId();
    }

    public int getBrowseRequestStartPos()
    {
        return browseRequest.getStartPos();
    }

    public int getBrowseRequestFinishPos()
    {
        return browseRequest.getFinishPos();
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    protected AsyncTaskResult<BrowseResponse> doInBackground(Void... params)
    {
        // Taken before the try so the finally block can report elapsed time whether the browse
        // returns or throws.
        long startTime = System.currentTimeMillis();
        try 
        {
            BrowseResponse browseResponse = networkManager.browse(browseRequest); 
            int numItems = browseResponse.getItems().size();
            int totalCount = browseResponse.getTotalCount();
            // A response is expected to hold at most 100 items. For example, at startPos 0,
            // totalCount 250 gives 100 and totalCount 37 gives 37.
            int targetItemCount = Math.min(totalCount - browseResponse.getStartPos(), 100);
            // A reply with too few items triggers the fill-in. A reply with too many also enters
            // this branch; fillInMissingItems then sends no further request and only relabels the
            // range as startPos through startPos + targetItemCount - 1.
            if (numItems != targetItemCount)
            {
                Log.w("Jalrevik-Client", "MediaBrowserTask.doInBackground [" + getId() + "] - browse response missing items,"
                        + " numItems: " + numItems + " != targetItemCount: " + targetItemCount);
                List<Node> allItems = browseResponse.getItems();
                // The rebuilt response keeps the reply's start position and total count, and the
                // fill-in resumes after the reply's finish position. For example, startPos 0,
                // totalCount 250 and a reply of 60 items ending at finishPos 59 give a target of
                // 100. The reported range is then 0 to 99, and the first follow-up request starts
                // at 60.
                browseResponse = fillInMissingItems(browseRequest.getMediaSource(),
                                                    browseRequest.getObjectId(), 
                                                    allItems,
                                                    browseResponse.getStartPos(), 
                                                    browseResponse.getStartPos() + targetItemCount - 1,
                                                    browseResponse.getTotalCount(),
                                                    browseResponse.getFinishPos() + 1, // start at the next item
                                                    targetItemCount);
                Log.w("Jalrevik-Client", "MediaBrowserTask.doInBackground [" + getId() + "] - browse response after fill in,"
                        + " browseResponse: " + browseResponse);
            }
            return new AsyncTaskResult<BrowseResponse>(browseResponse);
        }
        catch (Exception e)
        {
            // Exceptions from the first browse and from any follow-up request in the fill-in both
            // land here, so the caller gets them only through the result.
            return new AsyncTaskResult<BrowseResponse>(e);
        }
        finally
        {
            // The timing line is skipped for cancelled tasks, whether the browse succeeded or
            // failed.
            if (!isCancelled())
            {
                Log.i("Jalrevik-Client", "MediaBrowserTask.doInBackground [" + getId() + "] - total time (secs): " + ((float) (System.currentTimeMillis() - startTime) / 1000f));
            }
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<BrowseResponse> taskResult)
    {
        super.onPostExecute(taskResult);
        
        Log.i("Jalrevik-Client", "MediaBrowserTask.onPostExecute [" + getId() + "] - taskResult.getException(): " + taskResult.getException() 
                + ", taskResult.getResult(): " + (taskResult.getResult() != null ? (Serializable) taskResult.getResult() : "null"));
        
        // The error check runs before the cancellation check, so a failed task shows the toast
        // even if it was also cancelled.
        if (taskResult.getException() != null)
        {
            Log.e("Jalrevik-Client", "MediaBrowserTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the media browse task", 
                  taskResult.getException());
            
            FragmentActivity activity = getFragmentActivity();
            ToastUtils.showToastShort(4, activity, activity.getString(R.string.media_browser_error_fetching_text));
        }
        else if (isCancelled())
        {
            Log.w("Jalrevik-Client", "MediaBrowserTask.onPostExecute [" + getId() + "] - is cancelled");
        }
        else 
        {
            Fragment fragment = getFragment();
            // A missing fragment drops the result with only a warning.
            if (fragment == null)
            {
                Log.w("Jalrevik-Client", "MediaBrowserTask.onPostExecute [" + getId() + "] - calling fragment is null");
                return;
            }
            
            // The fragment must implement MediaBrowserCallback. Any other fragment makes this
            // method throw ClassCastException on the main thread instead of discarding the page.
            if (fragment instanceof MediaBrowserCallback)
            {
                ((MediaBrowserCallback) fragment).updateItems(taskResult.getResult());
            }
            else 
            {
                throw new ClassCastException(fragment + " is not an instance of MediaBrowserCallback");
            }
        }
    }

    /**
     * Repeats browse requests until the collected count reaches targetItemCount or a reply
     * returns no items. Each
     * request asks for startPos through origFinishPos.
     */
    private BrowseResponse fillInMissingItems(Device mediaSource, String objectId, List<Node> allItems,
            int origStartPos, int origFinishPos, int origTotalCount, int startPos, int targetItemCount) throws Exception
    {
        Log.d("Jalrevik-Client", "MediaBrowserTask.fillInMissingItems [" + getId() + "] - mediaSource: " + DebugUtils.deviceAsString(mediaSource)
                + ", objectId: " + objectId + ", allItems.size(): " + allItems.size()
                + ", origStartPos: " + origStartPos + ", origFinishPos: " + origFinishPos + ", origTotalCount: " + origTotalCount
                + ", startPos: " + startPos + ", targetItemCount: " + targetItemCount);
        int itemCount = allItems.size();
        // Each pass adds the reply's items and moves startPos to one past the reply's finish
        // position. An empty reply ends the loop even when the target has not been reached.
        while (itemCount < targetItemCount)
        {
            Log.d("Jalrevik-Client", "MediaBrowserTask.fillInMissingItems [" + getId() + "] - next iteration,"
                    + " itemCount: " + itemCount + ", targetItemCount: " + targetItemCount);
            BrowseRequest browseRequest = new BrowseRequest(mediaSource, objectId, startPos, origFinishPos);
            Log.d("Jalrevik-Client", "MediaBrowserTask.fillInMissingItems [" + getId() + "] - browseRequest: " + browseRequest);
            BrowseResponse browseResponse = networkManager.browse(browseRequest);
            Log.d("Jalrevik-Client", "MediaBrowserTask.fillInMissingItems [" + getId() + "] - browseResponse: " + browseResponse);
            List<Node> items = browseResponse.getItems();
            if (items.isEmpty())
            {
                break;
            }
            allItems.addAll(items);
            itemCount = itemCount + items.size();
            startPos = browseResponse.getFinishPos() + 1;
        }
        
        // The response reports the original start, finish and total, not the range the follow-up
        // replies covered, whatever number of items was actually gathered.
        return new BrowseResponse(objectId, allItems, origStartPos, origFinishPos, origTotalCount);
    }
}
