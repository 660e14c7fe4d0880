/*
 * Binds past rides into RecyclerView rows showing driver photo and label, start date, price,
 * pickup and dropoff, and reports a tapped ride to the context it was built with. The adapter owns
 * its own list: updateData copies the given rides into it, so later changes to the caller's list
 * appear only after another updateData call. The context must implement Callbacks, or the
 * constructor throws.
 */
package com.lantara.android.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
Adapter for each item of Ride History
 */
public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.ViewHolder> {
    private Context mContext;
    private List<RiderRide> mRides;
    private Callbacks mCallbacks;

    /**
     * A null list is ignored and keeps the current rows, while an empty list clears them; every
     * call redraws the whole list.
     */
    public void updateData(List<RiderRide> rides) {
        if (rides != null){
            mRides.clear();
            mRides.addAll(rides);
            notifyDataSetChanged();
        }
    }

    public RideHistoryAdapter(Context context){
        mContext = context;
        mRides = new ArrayList<>();
        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public RideHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_ride_history_new, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Views are recycled, and each field below is set only when data exists, so the row is
        // first reset to the layout's defaults and keeps nothing from an earlier ride.
        final RiderRide ride = mRides.get(position);
        // Cancels any pending image load for this recycled view so that an earlier ride's photo
        // cannot arrive after rebinding.
        Glide.with(mContext).clear(holder.mDriverPhoto);
        holder.mDriverPhoto.setImageResource(R.drawable.ic_profile_big);
        holder.mDriverLabelView.setText("");
        holder.mDateView.setText("");
        holder.mPriceView.setText("");
        holder.mPickupView.setText("");
        holder.mDropoffView.setText("");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ride is captured when the row is bound, so a tap reports the ride shown at
                // that time.
                mCallbacks.onRideClicked(ride);
            }
        });

        // Both the accepted driver and its inner driver may be null, and the row then keeps the
        // default photo and an empty label.
        if (ride.getAcceptedDriver() != null && ride.getAcceptedDriver().getDriver() != null) {
            DriveSession driver = ride.getAcceptedDriver().getDriver();

            if (!TextUtils.isEmpty(driver.getPhoto())) {
                // The placeholder and error images match the reset image, so a slow or failed load
                // shows the default profile picture.
                Glide.with(mContext).load(driver.getPhoto()).apply(new RequestOptions().placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big)).into(holder.mDriverPhoto);
            }

            if (!TextUtils.isEmpty(driver.getLabel())) {
                holder.mDriverLabelView.setText(driver.getLabel());
            }
        }

        if (ride.getRideStartedTime() != null) {
            // The ride's UTC offset goes through minutesToMilliseconds before convertDate, and the
            // start time-zone name is appended after the formatted date with a space.
            Date date = DateTimeUtils.convertDate(ride.getRideStartedTime(), DateTimeUtils.minutesToMilliseconds(ride.getStartTimeUTCOffset()));
            holder.mDateView.setText(String.format("%s %s", mContext.getString(R.string.dr_date_at_time, DateTimeUtils.formatShortDate(mContext, date), DateTimeUtils.formatTime(mContext, date)), ride.getStartTimeZone()));
        }

        if (ride.getTransaction() != null) {
            // The currency is read from getPricing without a null check, so a ride with a
            // transaction is expected to carry pricing as well.
            holder.mPriceView.setText(com.lantara.android.shared.util.TextUtils.formatPriceAsString(ride.getTransaction().getAmount(), ride.getPricing().getCurrency()));
        }

        if (ride.getFrom() != null) {
            holder.mPickupView.setText(ride.getFrom());
        }

        if (ride.getTo() != null) {
            // An empty destination shows a placeholder, while a null destination leaves the view
            // empty.
            holder.mDropoffView.setText(ride.getTo().length() > 0 ? ride.getTo() : mContext.getString(R.string.destination_unspecified));
        }
    }

    @Override
    public int getItemCount() {
        return mRides.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private CircleImageView mDriverPhoto;
        private TextView mDateView;
        private TextView mPriceView;
        private TextView mPickupView;
        private TextView mDropoffView;
        private TextView mDriverLabelView;

        public ViewHolder(View itemView) {
            super(itemView);
            mDriverPhoto = itemView.findViewById(R.id.dr_ride_history_driver_photo);
            mDateView = itemView.findViewById(R.id.dr_ride_history_date);
            mPriceView = itemView.findViewById(R.id.dr_ride_history_price);
            mPickupView = itemView.findViewById(R.id.dr_ride_history_start);
            mDropoffView = itemView.findViewById(R.id.dr_ride_history_end);
            mDriverLabelView = itemView.findViewById(R.id.dr_ride_history_driver_label);
        }
    }

    public interface Callbacks {
        public void onRideClicked(RiderRide ride);
    }
}
