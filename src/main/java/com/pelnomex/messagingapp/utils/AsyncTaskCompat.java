package com.pelnomex.messagingapp.utils;

import android.os.AsyncTask;

/**
 * AsyncTask.execute runs tasks one after another on a single thread; this runs them in parallel.
 */
public class AsyncTaskCompat {

    private AsyncTaskCompat() {
    }

    /**
     * Starts the task on the shared thread pool and returns it.
     */
    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
