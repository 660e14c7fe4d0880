/*
 * Stand-in for android.arch.lifecycle.LiveData (lifecycle livedata-core), which no registry serves.
 * Holds a value and hands each new one to its observers while their LifecycleOwner is at least
 * STARTED; an observer whose owner is destroyed is removed. Only the members the support library
 * 28 calls (Fragment, LoaderManagerImpl).
 */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {

    private static final Object NOT_SET = new Object();

    private final Map<Observer<? super T>, LifecycleBoundObserver> mObservers = new LinkedHashMap<>();
    private Handler mMainHandler;

    private Object mData = NOT_SET;
    private int mVersion = -1;
    private int mActiveCount = 0;

    private final Object mPostLock = new Object();
    private Object mPendingData = NOT_SET;

    private final Runnable mPostValueRunnable = new Runnable() {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            Object newValue;
            synchronized (mPostLock) {
                newValue = mPendingData;
                mPendingData = NOT_SET;
            }
            setValue((T) newValue);
        }
    };

    /**
     * Ignored when the owner is already destroyed; the observer gets the current value as soon as
     * the owner is started.
     */
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        // Any repeat is ignored here, unlike LiveData, which throws IllegalArgumentException when
        // the same observer comes with a different owner.
        if (mObservers.containsKey(observer)) {
            return;
        }
        LifecycleBoundObserver wrapper = new LifecycleBoundObserver(owner, observer);
        mObservers.put(observer, wrapper);
        owner.getLifecycle().addObserver(wrapper);
    }

    public void removeObserver(Observer<? super T> observer) {
        LifecycleBoundObserver removed = mObservers.remove(observer);
        if (removed == null) {
            return;
        }
        removed.mOwner.getLifecycle().removeObserver(removed);
        removed.activeStateChanged(false);
    }

    /**
     * Sets the value from any thread; the last value posted before the main thread runs wins.
     */
    protected void postValue(T value) {
        boolean postTask;
        synchronized (mPostLock) {
            postTask = mPendingData == NOT_SET;
            mPendingData = value;
        }
        if (postTask) {
            synchronized (mPostLock) {
                if (mMainHandler == null) {
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mMainHandler.post(mPostValueRunnable);
        }
    }

    /**
     * There is no main-thread check here, unlike LiveData, whose setValue throws
     * IllegalStateException off the main thread.
     */
    protected void setValue(T value) {
        mVersion++;
        mData = value;
        for (LifecycleBoundObserver observer : new ArrayList<>(mObservers.values())) {
            considerNotify(observer);
        }
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return mData == NOT_SET ? null : (T) mData;
    }

    /**
     * Called when the number of active observers goes from 0 to 1.
     */
    protected void onActive() {
    }

    /**
     * Called when the number of active observers goes from 1 to 0.
     */
    protected void onInactive() {
    }

    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    @SuppressWarnings("unchecked")
    private void considerNotify(LifecycleBoundObserver observer) {
        if (!observer.mActive || observer.mLastVersion >= mVersion) {
            return;
        }
        observer.mLastVersion = mVersion;
        observer.mObserver.onChanged((T) mData);
    }

    private class LifecycleBoundObserver implements GenericLifecycleObserver {
        final LifecycleOwner mOwner;
        final Observer<? super T> mObserver;
        boolean mActive;
        int mLastVersion = -1;

        LifecycleBoundObserver(LifecycleOwner owner, Observer<? super T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
                return;
            }
            activeStateChanged(mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        }

        void activeStateChanged(boolean newActive) {
            if (newActive == mActive) {
                return;
            }
            mActive = newActive;
            boolean wasInactive = mActiveCount == 0;
            mActiveCount += mActive ? 1 : -1;
            if (wasInactive && mActive) {
                onActive();
            }
            if (mActiveCount == 0 && !mActive) {
                onInactive();
            }
            if (mActive) {
                considerNotify(this);
            }
        }
    }
}
