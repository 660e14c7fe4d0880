/*
 * Swipe-to-refresh layout that screens touch events before handing them to SwipeRefreshLayout. A
 * cancel event reaches the superclass only when the pointer id taken from its action index maps to
 * a valid pointer index. Otherwise it is consumed here. When the superclass's intercept check
 * returns true for a pointer down, a secondary pointer down or a secondary pointer up, the event
 * is not passed to super.onTouchEvent. Instead the active pointer id is updated and false is
 * returned. Every other event goes to super.onTouchEvent unchanged.
 */
package com.lantara.android.shared.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LantaraSwipeRefreshLayout
        extends SwipeRefreshLayout
{

    /**
     * Starts as INVALID_POINTER_ID, and only the down, pointer-down, pointer-up and cancel
     * branches below change it.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    public LantaraSwipeRefreshLayout(Context context)
    {
        super(context);
    }

    public LantaraSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            final int pointerCount = MotionEventCompat.getPointerCount(event);

            mActivePointerId = MotionEventCompat.
                    getPointerId(event,
                            MotionEventCompat.
                            getActionIndex(event));

            final int pointerIndex = MotionEventCompat.
                    findPointerIndex(event, mActivePointerId);

            // findPointerIndex gives -1 when the id is not in the event. The cancel is then
            // answered with true and never reaches the superclass.
            if ((pointerIndex > -1) && (pointerIndex < pointerCount))
            {
                // The cancel is handed to the superclass's intercept step first, and the result of
                // its touch handler is returned.
                super.onInterceptTouchEvent(event);

                return super.onTouchEvent(event);
            }

            return true;
        }
        else if ((MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_POINTER_DOWN)
                && super.onInterceptTouchEvent(event))
        {
            // The pointer that just went down becomes the active pointer.
            final int index = MotionEventCompat.getActionIndex(event);

            mActivePointerId = MotionEventCompat.
                    getPointerId(event, index);

            return false;
        }
        else if ((MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_POINTER_UP)
                && super.onInterceptTouchEvent(event))
        {
            onSecondaryPointerUp(event);

            return false;
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN
                && super.onInterceptTouchEvent(event))
        {
            mActivePointerId = MotionEventCompat.
                    getPointerId(event, 0);

            return false;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev)
    {
        final int pointerIndex = MotionEventCompat.
                getActionIndex(ev);

        final int pointerId = MotionEventCompat.
                getPointerId(ev, pointerIndex);

        // Only lifting the active pointer needs a new choice; lifting any other pointer leaves the
        // active id as it is.
        if (pointerId == mActivePointerId)
        {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            // With pointers at indexes 0 and 1, lifting index 0 makes index 1 active, and lifting
            // any other index makes index 0 active.
            mActivePointerId = MotionEventCompat.
                    getPointerId(ev, newPointerIndex);
        }
    }
}
