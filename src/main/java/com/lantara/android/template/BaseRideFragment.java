/*
 * Loads the current ride for a fragment whose host implements Callback. onCreate takes the ride
 * from RideUtils, and each onResume or swipe-to-refresh fetches it again from the server once
 * SessionUtils confirms the session. A successful response replaces mRide, calls the subclass's
 * onRideUpdated and then reports the ride to the host. A failure goes to ErrorHelper and
 * onRideLoadFailed. Both paths stop the refresh spinner, and both do nothing once the fragment is
 * detached.
 */
package com.lantara.android.template;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;

public abstract class BaseRideFragment extends Fragment {

    protected Callback mCallback;
    protected RiderRide mRide;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a clear message when the host does not implement Callback,
            // instead of at the first refresh.
            mCallback = (Callback) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRide = RideUtils.getRide(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        // Pull-to-refresh is wired only when the layout contains swipe_refresh_layout.
        if (mSwipeRefreshLayout != null) {
            // Set the colors used in the progress animation
            mSwipeRefreshLayout.setColorSchemeResources(R.color.red_500, R.color.blue_500, R.color.green_500);

            //set the refresh listener
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    doRefreshRide(true);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes false so the automatic refresh on resume does not show the spinner.
        doRefreshRide(false);
    }

    public void doRefreshRide(final boolean isUserTriggered) {

        // No request is made without a ride, or when the ride has no id while the fragment is
        // attached.
        if (mRide == null || (mRide.getId() == null && getActivity() != null)) {
            return;
        }

        // The spinner shows only for user pulls; both listeners below turn it off again.
        mSwipeRefreshLayout.setRefreshing(isUserTriggered);
        onRideRefreshStarted();

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {

                // The session check can finish after detach, when getActivity returns null; no
                // request is sent then.
                if (getActivity() == null) {
                    return;
                }
                Response.Listener<RiderRide> responseListener = new Response.Listener<RiderRide>() {
                    @Override
                    public void onResponse(RiderRide ride) {
                        if (getActivity() != null) {
                            mRide = ride;
                            onRideUpdated();
                            // Runs after onRideUpdated, so the subclass has updated itself before
                            // the host sees the new ride.
                            mCallback.onRideRefreshed(mRide);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            ErrorHelper.handleError(getActivity(), error, null);
                            onRideLoadFailed();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                };

                VolleyHelper.getInstance(getActivity()).
                        addToRequestQueue(RequestHelper.getInstance(getActivity()).
                                BuildGetRiderRideRequest(
                                        SessionUtils.getAccessToken(getActivity()),
                                        mRide.getId(), responseListener, errorListener));
            }
        });
    }

    void onRideLoadFailed() {}

    abstract void onRideUpdated();

    void onRideCleared() {}

    void onRideRefreshStarted() {}

    public interface Callback {
        public void onRideRefreshed(RiderRide ride);
        public void onRideComplete();
    }
}
