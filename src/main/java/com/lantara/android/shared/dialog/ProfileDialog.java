/*
 * Shows a user's photo, name and contact details, plus an average rating for drivers, in a dialog
 * with no title. newInstance stores the user as Gson JSON, with a driver flag, in the arguments.
 * onCreate rebuilds the user, onCreateView finds the views, and onViewCreated fills them through
 * updateUI. For the current user, updateUI shows the full name, email, phone and an edit button
 * that calls the host's onEditProfile; for anyone else it shows only the first name. Rating
 * requests go through Volley after a session check, are tagged with this fragment and are
 * cancelled in onStop, and their results are averaged into the rating bar.
 */
package com.lantara.android.shared.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.R;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.google.gson.Gson;

import java.util.List;

/**
 * Dialog that displays a user's profile picture, name and rating
 */

@SuppressLint("ValidFragment")
public class ProfileDialog extends DialogFragment {
    public static final String TAG = LogUtils.makeLogTag(ProfileDialog.class);

    public interface Callback {
        void onEditProfile();
    }

    /**
     * Set on attach, from the hosting activity.
     */
    private Callback mCallback;
    private TextView tvName;
    private TextView mEmailView;
    private TextView mPhoneView;
    private CircleImageView ivProfile;
    private Button mEditView;
    private User mUser;
    private boolean isDriver;
    private RatingBar mRatingView;

    public static ProfileDialog newInstance(User user, boolean isDriver) {
        ProfileDialog f = new ProfileDialog();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        // The user travels as JSON in the arguments, so it survives fragment recreation, and
        // onCreate parses it back under the same key.
        args.putString("com.lantara.android.extra.USER", gson.toJson(user));
        args.putBoolean("EXTRA_ISDRIVER", isDriver);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement Callback; otherwise attaching fails with a
            // ClassCastException.
            mCallback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        // Gson builds a new User from the stored JSON, and every later step reads this object.
        mUser = gson.fromJson(getArguments().getString("com.lantara.android.extra.USER"), User.class);
        isDriver = getArguments().getBoolean("EXTRA_ISDRIVER");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_profile, container, false);
        tvName = (TextView) view.findViewById(R.id.tv_profile_name_value);
        mEmailView = (TextView) view.findViewById(R.id.tv_profile_email);
        mPhoneView = (TextView) view.findViewById(R.id.tv_profile_phone);
        // Reformats the phone text as it is set, following the phone format of the default locale.
        mPhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        ivProfile = (CircleImageView) view.findViewById(R.id.iv_profile_pic);
        mEditView = (Button) view.findViewById(R.id.b_profile_edit);
        mRatingView = (RatingBar) view.findViewById(R.id.rb_profile);
        // Removes the title area. requestFeature has to run before the dialog's content is set,
        // which DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because updateUI writes into the views found in onCreateView.
        updateUI();
    }

    private void doGetDriverRatings() {
        // getActivity is null once the fragment is detached. It is checked again inside the
        // callback, in case the fragment was detached by then.
        if(getActivity() == null) { return; }
        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (getActivity() == null) {
                    return;
                }
                // The request carries the session's access token and the user id.
                // setTag(ProfileDialog.this) is what lets onStop cancel it.
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildGetRatingsDriverRequest(
                                SessionUtils.getAccessToken(ProfileDialog.this.getActivity()),
                                mUser.getId(),
                                new Response.Listener<List<Rating>>() {
                                    @Override
                                    public void onResponse(List<Rating> response) {
                                        doCalculateRating(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // No ratings to show: the bar is hidden, not left at a made-up value.
                                        mRatingView.setVisibility(View.GONE);
                                    }
                                }).setTag(ProfileDialog.this));
            }
        });
    }

    private void updateUI() {
        // Glide shows ic_profile_big while loading and on failure. Without a photo URL, the
        // layout's own image stays.
        if (!TextUtils.isEmpty(mUser.getPhoto())) {
            Glide.with(getActivity()).load(mUser.getPhoto()).apply(new RequestOptions().placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big)).into(ivProfile);
        }
        if(UserUtils.isCurrentUser(getActivity(), mUser.getId())) {
            tvName.setText(mUser.getFirstName() + " " + mUser.getLastName());
            if (mEditView.getVisibility() != View.VISIBLE) {
                mEditView.setVisibility(View.VISIBLE);
            }
            // Edit is wired only for the current user; for other users the listener is cleared to
            // null.
            mEditView.setOnClickListener(mEditClickListener);
            // A null email or phone leaves the layout's text in place, and both views stay
            // visible.
            if (mUser.getEmail() != null) {
                mEmailView.setText(mUser.getEmail());
            }
            if (mUser.getPhone() != null) {
                mPhoneView.setText(mUser.getPhone());
            }
        } else {
            // Other users see only the first name, and their email and phone views are hidden.
            tvName.setText(mUser.getFirstName());
            if (mEditView.getVisibility() != View.GONE) {
                mEditView.setVisibility(View.GONE);
            }
            mEditView.setOnClickListener(null);
            mEmailView.setVisibility(View.GONE);
            mPhoneView.setVisibility(View.GONE);
        }
        // The bar is shown before loading and hidden again if the request fails. Profiles that are
        // not drivers leave it at the layout's own visibility.
        if(isDriver) {
            mRatingView.setVisibility(View.VISIBLE);
            if(UserUtils.isCurrentUser(getActivity(), mUser.getId())) {
                // On the current user's own profile, the driver ratings are fetched.
                doGetDriverRatings();
            } else {
                // Another user's profile: no editing, show their rider ratings.
                mEditView.setVisibility(View.GONE);
                doGetRiderRatings();
            }
        }
    }

    private void doGetRiderRatings() {
        // The same detach checks as in doGetDriverRatings, before and inside the session callback.
        if(getActivity() == null) { return; }
        SessionUtils.validateSession(getActivity(), new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(getActivity() == null) {return;}
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                        RequestHelper.getInstance(getActivity()).BuildGetRatingsRiderRequest(
                                SessionUtils.getAccessToken(ProfileDialog.this.getActivity()),
                                mUser.getId(),
                                new Response.Listener<List<Rating>>() {
                                    @Override
                                    public void onResponse(List<Rating> response) {
                                        doCalculateRating(response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // No ratings to show: the bar is hidden, not left at a made-up value.
                                        mRatingView.setVisibility(View.GONE);
                                    }
                                }).setTag(ProfileDialog.this));
            }
        });
    }

    /**
     * The average is kept as a float and halved, so ratings 7 and 8 give 7.5 / 2 = 3.75 stars. A
     * null or empty list leaves the bar unchanged.
     */
    private void doCalculateRating(List<Rating> ratings) {
        if(ratings != null && ratings.size() > 0) {
            float averageRating = 0;
            for(Rating rating : ratings) {
                averageRating += rating.getRating();
            }
            if(ratings.size() > 0) {
                averageRating = averageRating / ratings.size();
            }
            // Ratings are 0-10 while mRatingView has 5 stars
            mRatingView.setRating(averageRating / 2f);
        }
    }

    private View.OnClickListener mEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reachable only on the current user's profile, the one case where updateUI attaches
            // this listener.
            mCallback.onEditProfile();
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every Volley request tagged with this fragment, so no response or error callback
        // reaches the views after the dialog stops.
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
