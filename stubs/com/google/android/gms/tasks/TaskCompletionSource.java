/*
 * Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services tasks),
 * which no registry serves: the producer's side of a Task (used by the Places stand-in).
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    public void setException(Exception e) {
        mTask.complete(null, e);
    }
}
