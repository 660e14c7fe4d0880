/*
 * Loads the signed-in rider's ride history page by page and shows it through a RideHistoryAdapter,
 * with pull-to-refresh, loading more on scroll and an empty-list notice. Every load goes through
 * doGetRideHistory, which validates the session and then queues a Volley request whose offset is
 * the number of rides already held; results are appended to mRideList and pushed to the adapter.
 * The gettingRides flag keeps the refresh and scroll triggers from starting a second request while
 * one is running, and onStop cancels requests tagged with this fragment. A pull-to-refresh uses
 * the same offset, so it asks for rides after those already loaded.
 */
package com.lantara.android.template;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.utils.FeatureUtils;

import java.util.ArrayList;
import java.util.List;

public class RideHistoryFragment extends Fragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ContentLoadingProgressBar mProgressBar;
    private RideHistoryAdapter mAdapter;
    /**
     * Set just before a request is queued and cleared when its response or error arrives; the
     * scroll and refresh handlers check it.
     */
    private boolean gettingRides = false;
    private TextView mMessage;
    private List<RiderRide> mRideList = new ArrayList<>();
    /**
     * Set in onActivityCreated and cleared once the miles message is shown, so that message is
     * computed at most once per creation.
     */
    private boolean firstLoad = false;
    private boolean hasRewardProgram = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red_500, R.color.blue_500, R.color.green_500);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When a request is already running the spinner is left on here; that request's
                // response or error turns it off.
                if (!gettingRides) {
                    doGetRideHistory();
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mRideList != null && mRideList.size() > 0) {
                    // Loading starts when the last loaded ride comes into view.
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                    // For example, with 10 rides held, once position 9 becomes visible the next
                    // page is requested with offset 10.
                    if (lastVisibleItemPosition >= mRideList.size() - 1 && !gettingRides) {
                        doGetRideHistory();
                    }
                }
            }
        });
        // The adapter casts the activity to RideHistoryAdapter.Callbacks, so this fragment must be
        // hosted by an activity that implements it.
        mAdapter = new RideHistoryAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        mMessage = (TextView) view.findViewById(R.id.message);
        mProgressBar = view.findViewById(R.id.progress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once here; it decides whether the miles message is shown.
        hasRewardProgram = FeatureUtils.shouldShowThirdPartyDrivers(getActivity());
        firstLoad = true;
        doGetRideHistory();
    }

    protected void doGetRideHistory() {
        if (getActivity() == null) {
            return;
        }

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Each asynchronous step re-checks getActivity because the fragment may have been
                // detached while waiting.
                if (getActivity() == null) {
                    return;
                }
                gettingRides = true;
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                        .BuildGetRideHistoryRiderRequest(SessionUtils.getAccessToken(getActivity()), mRideList.size(), new Response.Listener<List<RiderRide>>() {
                            @Override
                            public void onResponse(List<RiderRide> rides) {
                                if (getActivity() == null) {
                                    return;
                                }
                                gettingRides = false;
                                mSwipeRefreshLayout.setRefreshing(false);
                                mProgressBar.hide();
                                if (rides != null) {
                                    // A null response adds nothing but still updates the views,
                                    // which shows the notice if no rides are held.
                                    mRideList.addAll(rides);
                                }
                                updateRideHistory();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // On error the list stays as it was and only the loading
                                // indicators are reset.
                                ErrorHelper.handleError(getActivity(), error, null);
                                gettingRides = false;
                                mSwipeRefreshLayout.setRefreshing(false);
                                mProgressBar.hide();
                            }
                        }).setTag(this));
            }
        });
    }

    private void updateRideHistory() {
        mAdapter.updateData(mRideList);

        if (mRideList.size() > 0) {
            hideNotice();
            if (hasRewardProgram && firstLoad && getView() != null) {
                // Miles start at 2000 and each ride with a transaction adds its amount divided by
                // 100, with the fraction dropped at each step; for example, amounts 1250 and 899
                // add 12 and 8, giving 2020.
                int miles = 2000;
                for (RiderRide ride : mRideList) {
                    if (ride.getTransaction() != null) {
                        miles += ride.getTransaction().getAmount() / 100;
                    }
                }
                firstLoad = false;
                TextView milesView = (TextView) getView().findViewById(R.id.ride_history_textview_miles);
                milesView.setText(getString(R.string.message_yaymiles, miles));
                milesView.setVisibility(View.VISIBLE);
            }
        } else {
            showNotice();
        }
    }

    private void hideNotice() {
        mMessage.setVisibility(View.GONE);
    }

    private void showNotice() {
        mMessage.setVisibility(View.VISIBLE);
        // The text is set only when it differs from the notice string, so repeated empty results
        // do not reset it.
        if (!mMessage.getText().toString().contentEquals(getString(R.string.no_rides_received_title))) {
            mMessage.setText(getString(R.string.no_rides_received_title));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are cancelled when the fragment stops, so their listeners do not run
        // after that.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
