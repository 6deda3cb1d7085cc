/*
 * Base for the app's AsyncTasks; it resolves the CoreManager application and its network manager
 * once, at construction, so subclasses can use them in any phase.
 */
package com.jalrevik.android.app.common.task;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.common.core.CoreManager;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Context context;

    protected CoreManager coreManager;
    protected JalrevikNetworkManager networkManager;

    protected BaseAsyncTask(Context context) {
        this.context = context;
        // The context's application must be CoreManager, or this cast throws ClassCastException.
        this.coreManager = (CoreManager) context.getApplicationContext();

        networkManager = coreManager.getNetworkManager();
    }

    /**
     * True once the task has run to completion, and also as soon as it is cancelled, even while
     * the cancelled background work may still be running.
     */
    public final boolean isFinished() {
        return getStatus() == Status.FINISHED || isCancelled();
    }
}
