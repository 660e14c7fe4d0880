/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks), which no registry
 * serves: the result of an asynchronous call, completed through a TaskCompletionSource. Listeners
 * are called on the main thread once it is complete.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();

    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            mListeners.add(listener);
            if (!mComplete) {
                return this;
            }
        }
        notifyListeners();
        return this;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    /**
     * Throws IllegalStateException while not complete, and a RuntimeException wrapping the failure
     * when the task failed.
     */
    public synchronized TResult getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            // Google's Task throws RuntimeExecutionException here; this stub throws a plain
            // RuntimeException, which a catch of that narrower type would miss.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    void complete(TResult result, Exception exception) {
        synchronized (this) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = exception;
        }
        notifyListeners();
    }

    private void notifyListeners() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnCompleteListener<TResult>> listeners;
                synchronized (Task.this) {
                    listeners = new ArrayList<>(mListeners);
                    mListeners.clear();
                }
                for (OnCompleteListener<TResult> listener : listeners) {
                    listener.onComplete(Task.this);
                }
            }
        });
    }
}
