/*
 * Loads the signed-in user's metadata, shows its preferred and blocked drivers in a
 * pull-to-refresh list, and removes one driver on request. doGetUserMetadata runs on first display
 * and on each swipe; it validates the session and then queues a request carrying the access token.
 * The reply is cached in mUserMetadata and pushed to the adapter. doDeleteDriverPreference is
 * called by the activity after the user confirms, and it builds the update from that cached
 * metadata, so it does nothing until a load has succeeded. onStop cancels queued requests tagged
 * with this fragment.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

public class DriverPreferencesFragment extends Fragment {
    private CoordinatorLayout mCoordinatorLayout;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ContentLoadingProgressBar mProgressBar;
    private TextView mMessage;

    private DriverPreferencesAdapter mAdapter;

    /**
     * True from the start of a load until its reply or error arrives. A swipe while it is set
     * sends no second request, and the pending reply then clears the spinner.
     */
    private boolean gettingMetadata = false;
    private ProgressDialog mProgressDialog;
    /**
     * The last metadata the server returned, from a load or a delete; each delete computes its
     * lists from this value.
     */
    private UserMetadata mUserMetadata;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.lantara_swipe_list, container, false /* attachToRoot */);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCoordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red_500, R.color.blue_500, R.color.green_500);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!gettingMetadata) {
                    doGetUserMetadata();
                }
            }
        });

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The activity is passed as the adapter's context, and the adapter casts it to its
        // Callback, so the host must implement it, as DriverPreferencesActivity does.
        mAdapter = new DriverPreferencesAdapter(getActivity());
        rv.setAdapter(mAdapter);

        mMessage = (TextView) view.findViewById(R.id.message);
        mProgressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so mProgressBar and mAdapter exist when the
        // first load starts.
        mProgressBar.show();
        doGetUserMetadata();
    }

    protected void doGetUserMetadata() {
        if (getActivity() == null) {
            //Don't try to proceed if the Activity/Context is null!!
            return;
        }

        gettingMetadata = true;

        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    //Don't try to proceed if Activity/Context is null!
                    return;
                }
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildGetUserMetadataRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                new Response.Listener<UserMetadata>() {
                                    @Override
                                    public void onResponse(UserMetadata userMetadata) {
                                        // The flag and spinners are reset before the detach check,
                                        // so they are reset even when the reply is not shown.
                                        gettingMetadata = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mProgressBar.hide();
                                        mUserMetadata = userMetadata;
                                        // A reply after the fragment is detached shows nothing.
                                        if (getActivity() == null) return;
                                        updateDriverPreferences(userMetadata.getPreferredDrivers(), userMetadata.getRejectedDrivers());
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        ErrorHelper.handleError(getActivity(), error, null);
                                        // The flag is cleared on failure too, so the next swipe
                                        // can retry.
                                        gettingMetadata = false;
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mProgressBar.hide();
                                    }
                                }
                        ));
            }
        });
    }

    /**
     * Both lists go to the adapter even when null, and there a null list keeps what the adapter
     * already had. The notice is judged from the arguments alone: it shows only when both are null
     * or empty.
     */
    private void updateDriverPreferences(List<User> preferredDrivers, List<User> rejectedDrivers) {
        mAdapter.updateData(preferredDrivers, rejectedDrivers);

        if ((preferredDrivers != null && preferredDrivers.size() > 0) || (rejectedDrivers != null && rejectedDrivers.size() > 0)) {
            hideNotice();
        } else {
            showNotice();
        }
    }

    private void hideNotice() {
        mMessage.setVisibility(View.GONE);
    }

    private void showNotice() {
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(getString(R.string.no_driver_preferences_set));
    }

    public void doDeleteDriverPreference(final User user) {
        if (getActivity() == null) {
            return;
        }

        // The method returns without sending a request when no metadata has been loaded or the
        // user is in neither list, because in that case both param lists stay null.
        final UserMetadata.UserMetadataUpdateParams userMetadataUpdateParams = getDeleteDriverPreferenceParams(mUserMetadata, user);
        if (userMetadataUpdateParams == null ||
                (userMetadataUpdateParams.preferredDrivers == null && userMetadataUpdateParams.rejectedDrivers == null)) {
            return;
        }

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        // The progress dialog shown above stays up until one of the listeners below dismisses it,
        // or until onDestroy does.
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }

                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity())
                                .BuildUpdateUserMetadataRequest(
                                        SessionUtils.getAccessToken(getActivity()),
                                        userMetadataUpdateParams,
                                        new Response.Listener<UserMetadata>() {
                                            @Override
                                            public void onResponse(UserMetadata userMetadata) {
                                                // The reply can arrive after the fragment is
                                                // detached; then the list is left as it is and
                                                // onDestroy has closed the dialog.
                                                if (getActivity() != null) {
                                                    mProgressDialog.dismiss();
                                                    mUserMetadata = userMetadata;
                                                    // The reply replaces the cache, so the next delete
                                                    // is computed from the lists the server now holds.
                                                    updateDriverPreferences(userMetadata.getPreferredDrivers(), userMetadata.getRejectedDrivers());
                                                    Toast.makeText(getActivity(), getString(R.string.driver_preference_deleted), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // After detach the error is dropped and the dialog
                                                // is left for onDestroy to close.
                                                if (getActivity() != null) {
                                                    mProgressDialog.dismiss();
                                                    ErrorHelper.handleError(getActivity(), error, null);
                                                }
                                            }
                                        }
                                ));
            }
        });
    }

    /**
     * Fills in only the group that held the user, as that full list minus the user; the other
     * group stays null in the params. The preferred list is checked first, so a user that contains
     * finds in both lists is removed from the preferred list only. With preferred [A, B] and user
     * B, the params carry preferred [A] and a null rejected list.
     */
    private UserMetadata.UserMetadataUpdateParams getDeleteDriverPreferenceParams(UserMetadata userMetadata, User user) {
        if (userMetadata == null) {
            return null;
        }

        UserMetadata.UserMetadataUpdateParams userMetadataUpdateParams = new UserMetadata.UserMetadataUpdateParams();

        if (userMetadata.getPreferredDrivers() != null && userMetadata.getPreferredDrivers().contains(user)) {
            // A copy is changed, not the list the adapter shows, which stays as it is until the
            // server answers.
            userMetadataUpdateParams.preferredDrivers = new ArrayList<>(userMetadata.getPreferredDrivers());
            userMetadataUpdateParams.preferredDrivers.remove(user);
        } else if (userMetadata.getRejectedDrivers() != null && userMetadata.getRejectedDrivers().contains(user)) {
            userMetadataUpdateParams.rejectedDrivers = new ArrayList<>(userMetadata.getRejectedDrivers());
            userMetadataUpdateParams.rejectedDrivers.remove(user);
        }

        return userMetadataUpdateParams;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley's cancelAll with a tag cancels the queued requests whose tag is this fragment,
        // and a cancelled request delivers to neither of its listeners.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A delete still pending skips its dismiss once detached, so its dialog is closed here.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}
