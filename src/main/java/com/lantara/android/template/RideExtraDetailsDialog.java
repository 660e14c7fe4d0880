/*
 * Lets the user edit a ride's driver instructions and promo code and, when the round-trip option
 * is passed in, a return date and time, then hands the edited ride back to the host activity. The
 * ride travels as JSON in the fragment arguments: newInstance serialises it, onCreate parses it
 * back, onCreateView fills the views from it, and saveRideDetails writes the edited values onto it
 * before calling Callback.onRideExtraDetailsSaved and dismissing. The return moment is built up in
 * returnDateCalendar through a date picker and then a time picker. The round-trip container's
 * enabled state doubles as the flag that a return date has been chosen.
 */
package com.lantara.android.template;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.google.gson.Gson;

import java.util.Calendar;

public class RideExtraDetailsDialog extends DialogFragment {
    private static final String EXTRA_ROUNDTRIP = "roundTrip";

    /**
     * The ride is stored as a Gson JSON string in the arguments bundle, so it is rebuilt from
     * there when the fragment is re-created; roundTrip decides whether the return-date section
     * appears at all.
     */
    public static RideExtraDetailsDialog newInstance(TempRide ride, boolean roundTrip) {
        RideExtraDetailsDialog instance = new RideExtraDetailsDialog();
        Bundle args = new Bundle();
        args.putString("com.lantara.android.extra.RIDE", new Gson().toJson(ride));
        args.putBoolean(EXTRA_ROUNDTRIP, roundTrip);
        instance.setArguments(args);
        return instance;
    }

    private TempRide mRide;
    private LinearLayout mRoundTripContainer;
    private EditText mInstructionsView;
    private EditText mPromoView;
    private Switch mRoundTripView;
    private TextView mReturnDateView;
    private Callback mCallback;
    private Calendar returnDateCalendar;
    private boolean roundTrip;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement Callback; otherwise attaching fails with a
            // ClassCastException that names the context.
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts at the current moment, so fields the pickers never set, such as seconds, keep
        // their value from when the dialog was created.
        returnDateCalendar = Calendar.getInstance();

        Bundle args = getArguments();
        if (args != null) {
            String rideJson = args.getString("com.lantara.android.extra.RIDE", null);
            if (rideJson != null) {
                // onCreateView reads mRide without a null check, so callers are expected to create
                // the dialog through newInstance with a ride.
                mRide = new Gson().fromJson(rideJson, TempRide.class);
            }
            roundTrip = args.getBoolean(EXTRA_ROUNDTRIP, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_ride_extra_details, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tb_lantara);
        toolbar.setTitle(getString(R.string.extra_details_caps));

        // The close icon is wrapped so DrawableCompat can tint it white across API levels.
        final Drawable closeDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_24dp));
        DrawableCompat.setTint(closeDrawable, ContextCompat.getColor(getActivity(), android.R.color.white));

        toolbar.setNavigationIcon(closeDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolbar.inflateMenu(R.menu.ride_extra_details);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the save item is handled; returning false for any other item leaves it to
                // default handling.
                if (item.getItemId() == R.id.ride_extra_details_menuitem_save) {
                    saveRideDetails();
                    return true;
                } else {
                    return false;
                }
            }
        });

        mRoundTripContainer = (LinearLayout) v.findViewById(R.id.ride_extra_details_linearlayout_roundtrip);
        if (roundTrip) {
            mRoundTripContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateDialog();
                }
            });
            // The container starts disabled and is enabled only once a return date exists; the
            // date picker's cancel handler reads this state.
            mRoundTripContainer.setEnabled(false);

            mReturnDateView = (TextView) v.findViewById(R.id.ride_extra_details_textview_returndate);
            mRoundTripView = (Switch) v.findViewById(R.id.ride_extra_details_switch_roundtrip);

            // If the ride already has a return date and time,
            //  assume the roundtrip boolean was true
            if (mRide.getReturnTime() != null) {
                // Copies the saved return moment into the calendar, so later picker choices
                // replace only the fields they set.
                returnDateCalendar.setTime(mRide.getReturnTime());

                // The change listener is attached only further down, so checking the switch here
                // opens no date picker when the dialog reopens with a saved time.
                mRoundTripView.setChecked(true);
                setRoundTripEnabled(true);
                setDateTime();
            }

            mRoundTripView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on opens the date picker, and the date text appears only
                    // once a date is picked; turning it off hides the date but leaves
                    // returnDateCalendar as it is.
                    if (isChecked) {
                        showDateDialog();
                    } else {
                        setRoundTripEnabled(false);
                    }
                }
            });
        } else {
            // Without the round-trip option mRoundTripView and mReturnDateView stay null, which is
            // why saveRideDetails checks roundTrip before reading the switch.
            mRoundTripContainer.setVisibility(View.GONE);
        }

        mInstructionsView = (EditText) v.findViewById(R.id.ride_extra_details_edittext_driverinstructions);
        mInstructionsView.setText(mRide.getCustomerNotes());

        mPromoView = (EditText) v.findViewById(R.id.ride_extra_details_edittext_promocode);
        mPromoView.setText(mRide.getCouponCode());

        return v;
    }

    private void saveRideDetails() {
        // Without an attached callback nothing is saved and the dialog stays open.
        if (mCallback == null) {
            return;
        }

        String driverInstructions = mInstructionsView.getText().toString();
        String promoCode = mPromoView.getText().toString();

        // Blank fields are stored as null rather than empty strings; for example, clearing the
        // promo code removes the coupon from the ride.
        mRide.setCustomerNotes(TextUtils.isEmpty(driverInstructions) ? null : driverInstructions);
        mRide.setCouponCode(TextUtils.isEmpty(promoCode) ? null : promoCode);
        // The return time is kept only when the round-trip section exists and its switch is on;
        // otherwise it is cleared, even if a date was picked earlier.
        mRide.setReturnTime(roundTrip && mRoundTripView.isChecked() ? returnDateCalendar.getTime() : null);

        mCallback.onRideExtraDetailsSaved(mRide);

        dismiss();
    }

    private void showDateDialog() {
        // The picker is skipped when the fragment has no activity or is not resumed, because the
        // dialog is built on the activity.
        if (getActivity() == null || !isResumed()) {
            return;
        }

        // The picker opens on today's date, not on any saved return date.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                setDate(year, monthOfYear, dayOfMonth);
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), callback, year, month, day);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the date picker unchecks the switch when no date was chosen yet, so
                // the switch is never left on without one; an existing date is kept.
                if (!mRoundTripContainer.isEnabled()) {
                    mRoundTripView.setChecked(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * month is zero-based as DatePicker reports it, which matches Calendar.MONTH, so it is stored
     * without adjustment.
     */
    private void setDate(int year, int month, int day) {
        returnDateCalendar.set(Calendar.YEAR, year);
        returnDateCalendar.set(Calendar.MONTH, month);
        returnDateCalendar.set(Calendar.DAY_OF_MONTH, day);

        // Enabling the container marks that a date exists, so a later cancel of the date picker no
        // longer unchecks the switch.
        setRoundTripEnabled(true);
        setDateTime();

        // Only show a time picker when the date picker is used (don't perform this action for cases
        //  in which the lantara already has a return date and time)
        if (getActivity() == null || !isResumed()) {
            return;
        }

        // The time picker opens at the current time; if it is dismissed without a choice, the hour
        // and minute keep whatever the calendar already held.
        Calendar currentTime = Calendar.getInstance();
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                setTime(hourOfDay, minute);
            }
        };

        // The picker follows the device's 12- or 24-hour setting.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), callback, hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.show();
    }

    private void setRoundTripEnabled(boolean enabled) {
        mRoundTripContainer.setEnabled(enabled);
        mReturnDateView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setDateTime() {
        if (getActivity() == null) {
            return;
        }

        String date = DateTimeUtils.formatDate(getActivity(), returnDateCalendar.getTime());
        String time = DateTimeUtils.formatTime(getActivity(), returnDateCalendar.getTime());
        // Date and time are joined by a single space, each formatted by DateTimeUtils for the
        // current context.
        mReturnDateView.setText(String.format("%s %s", date, time));
    }

    private void setTime(int hour, int minute) {
        // Only hour and minute change here, so the date picked just before stays intact.
        returnDateCalendar.set(Calendar.HOUR_OF_DAY, hour);
        returnDateCalendar.set(Calendar.MINUTE, minute);
        setDateTime();
    }

    /**
     * The ride handed back is the dialog's own copy rebuilt from JSON, not the object the caller
     * passed to newInstance.
     */
    public interface Callback {
        void onRideExtraDetailsSaved(TempRide updatedRide);
    }
}
