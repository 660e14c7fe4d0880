/*
 * Collects a rating and an optional message for a ride and passes them to a callback when Submit
 * is pressed. onAttach takes the callback from the target fragment, falling back to a no-op
 * callback, and onDetach restores that no-op. The rating bar listener records the rating and marks
 * it as set. Submit forwards the rating and message only when a rating has been set; otherwise it
 * shows a warning dialog instead.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

public class RatingDialog extends DialogFragment
        implements RatingBar.OnRatingBarChangeListener{
    private EditText messageBox;

    private String mRideId;
    /**
     * Twice the star value, rounded, so half-star steps become integers: 3.5 stars gives 7.
     */
    private int iRating;

    /**
     * Starts as the no-op callback, so a submit before attach or after detach has no effect.
     */
    private Callback mCallback = sDummyCallback;
    public interface Callback
    {
        public void onSubmit(int iRating, String message);
    }

    /**
     * Becomes true on any rating change, and nothing resets it while the fragment lives.
     */
    private boolean isRated = false;

    private static Callback sDummyCallback = new Callback()
    {
        @Override
        public void onSubmit(int iRating, String message) {

        }
    };

    public static RatingDialog newInstance(String rideId)
    {
        RatingDialog frag = new RatingDialog();

        Bundle args = new Bundle();
        args.putString("com.lantara.android.extra.RIDE_ID", rideId);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The callback comes from the target fragment, not the activity. A target that does
            // not implement Callback causes a cast failure here. With no target set, mCallback
            // stays the no-op callback.
            mCallback = getTargetFragment() != null ? (Callback)getTargetFragment() : sDummyCallback;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRideId = getArguments().getString("com.lantara.android.extra.RIDE_ID");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The view is inflated without a parent because it is handed to the dialog below.
        final View v = LayoutInflater.from( getActivity() ).inflate(R.layout.dialog_rate_driver, null);

        // Kept as a field so doSubmitRating reads the text as it is when Submit is pressed.
        messageBox = (EditText) v.findViewById(R.id.et_rate_driver_message_value);

        ((RatingBar)v.findViewById(R.id.rb_rate_driver_rating_value)).setOnRatingBarChangeListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rate_your_driver));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(isRated) {
                    doSubmitRating();
                }
                else
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.invalid_rating_title))
                            .setMessage(getString(R.string.invalid_rating_text))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        // The view is attached after create with zero spacing on every side, so the layout's own
        // padding is the only spacing.
        dialog.setView(v, 0, 0, 0, 0);
        return dialog;
    }

    private void doSubmitRating() {
        String message = messageBox.getText().toString();

        // Whatever text the box holds is passed, including an empty string when no message was
        // typed.
        mCallback.onSubmit(iRating, message);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
        isRated = true;
        // The float rating is scaled and rounded here rather than at submit time, so iRating
        // always holds the latest change.
        iRating = Math.round(v*2f);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dropping the reference to the target fragment means a late submit after detach reaches
        // only the no-op callback.
        mCallback = sDummyCallback;
    }
}
