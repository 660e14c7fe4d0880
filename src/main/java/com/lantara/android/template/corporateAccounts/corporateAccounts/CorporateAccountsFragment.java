/*
 * Loads the user's Corporate Accounts from the server and shows them in a swipe-to-refresh list,
 * or an error message when loading fails or the list is empty. onViewCreated builds the adapter
 * and wires the views, onActivityCreated starts the first load with the progress bar, and each
 * onResume and each pull-to-refresh loads again without it. doGetCorporateAccounts queues the
 * request with the session access token, and its callbacks pick one of three states: content, no
 * accounts, or loading error. The show methods switch visibility among the progress bar, the swipe
 * layout and the error view so that just one of them is visible.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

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
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

/**
 * UI fragment for the Corporate Accounts screen.
 */
public class CorporateAccountsFragment extends Fragment {
    /**
     * Corporate Account list adapter.
     */
    private CorporateAccountsAdapter mAdapter;

    /**
     * Content loading progress bar.
     */
    private ContentLoadingProgressBar mProgressBar;

    /**
     * Error message view.
     */
    private TextView mErrorView;

    /**
     * SwipeRefreshLayout for the content.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static CorporateAccountsFragment newInstance() {
        return new CorporateAccountsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lantara_swipe_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is made each time the view is created, starting from an empty list, so
        // rows appear only after a response arrives.
        mAdapter = new CorporateAccountsAdapter();

        mProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Fixed size tells RecyclerView that changes to the items do not resize the list view
        // itself, so it can skip laying out the parent again.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull already shows the swipe spinner, so the progress bar is not shown;
                // showContent or showError stops that spinner.
                doGetCorporateAccounts(false);
            }
        });

        mErrorView = (TextView) view.findViewById(R.id.message);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first creation this runs before onResume, so two requests are queued: this one shows
        // the progress bar, and the onResume one loads without it.
        doGetCorporateAccounts(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again each time the screen comes back, for example after
        // AddCorporateAccountActivity finishes, so a newly joined account appears without a manual
        // refresh.
        doGetCorporateAccounts(false);
    }

    private void doGetCorporateAccounts(boolean showLoadingIndicator) {
        if (showLoadingIndicator) {
            showLoading();
        }

        if (getActivity() == null) {
            return;
        }

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                RequestHelper.getInstance(getActivity())
                        .BuildGetCorporateAccountsRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                new Response.Listener<List<CorporateAccount>>() {
                                    @Override
                                    public void onResponse(List<CorporateAccount> corporateAccounts) {
                                        // A response for a detached fragment is dropped, since
                                        // getString and the views need an attached fragment.
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        // With two accounts, for example, the swipe layout is made
                                        // visible first and then the adapter is given both rows
                                        // and redraws them.
                                        if (!corporateAccounts.isEmpty()) {
                                            showContent();
                                            mAdapter.replaceData(corporateAccounts);
                                        } else {
                                            showNoCorporateAccounts();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        // The error message replaces the list whatever the cause;
                                        // the Volley error is then passed on to ErrorHelper.
                                        showLoadingCorporateAccountsError();
                                        ErrorHelper.handleError(getActivity(), error);
                                    }
                                }
                        )
        );
    }

    private void showLoadingCorporateAccountsError() {
        showError(getString(R.string.error_loading_accounts));
    }

    /**
     * Hiding the swipe layout also removes its pull gesture, so from an error state only the next
     * onResume load can bring the list back; setRefreshing(false) stops a spinner left by a pull.
     */
    private void showError(String message) {
        mProgressBar.hide();
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        mErrorView.setText(message);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        mProgressBar.hide();
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * The adapter is emptied so rows from an earlier response are not kept behind the message;
     * rows return only through a later response with at least one account.
     */
    private void showNoCorporateAccounts() {
        mAdapter.replaceData(new ArrayList<CorporateAccount>());
        showError(getString(R.string.error_no_accounts));
    }

    /**
     * Hides the list and the error so only the progress bar is shown; ContentLoadingProgressBar
     * may hold the bar back briefly, so a very fast load does not flash it.
     */
    private void showLoading() {
        mProgressBar.show();
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
    }
}
