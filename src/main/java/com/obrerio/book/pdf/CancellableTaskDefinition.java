package com.obrerio.book.pdf;

/**
 * Callback set for a task that can be cancelled while it runs; doCancel may arrive on another
 * thread during doInBackground.
 */
public interface CancellableTaskDefinition<Params, Result> {

    /**
     * Same as {@link android.os.AsyncTask#doInBackground(Object[])}.
     *
     * @param params params
     * @return result
     */
    Result doInBackground(Params... params);

    /**
     * Called when the task is cancelled.
     * <p>
     * Note that this can be called from other threads, from the outside,
     * while the task is running.
     */
    void doCancel();

    /**
     * Called after the task has stopped, allowing implementations to
     * release any per-task resources.
     */
    void doCleanup();

}
