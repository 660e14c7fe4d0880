/*
 * Binds rides into list_item_ride rows through LantaraHeaderFooterRecyclerViewAdapter, showing the
 * scheduled date and time and the pickup, and tracks one selected row. A tap reports the ride to
 * the context's Callbacks and selects that row, while selectView and deselectView set the
 * selection from outside. Each selection change redraws the whole list so the previously selected
 * row loses its highlight.
 */
package com.lantara.android.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.widget.LantaraHeaderFooterRecyclerViewAdapter;

import java.util.Date;
import java.util.List;

public class RideListAdapterNew extends LantaraHeaderFooterRecyclerViewAdapter {
    private Context mContext;
    private Callbacks mCallbacks;
    /**
     * -1 means that no row is selected.
     */
    private int selectedPosition = -1;

    public RideListAdapterNew(Context context, List items) {
        super(items, R.layout.list_item_ride);
        mContext = context;
        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View v) {
        return new ItemViewHolder(v);
    }

    public void selectView(int index) {
        selectedPosition = index;
        notifyDataSetChanged();
    }

    public void deselectView() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void prepareItem(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder h = (ItemViewHolder) holder;
        final RiderRide ride = (RiderRide) items.get(position);

        // With no scheduled time the date text is cleared, because the row may be a recycled one.
        if (ride.getScheduledTime() != null) {
            // The scheduled time is adjusted with the start time's UTC offset, which goes through
            // minutesToMilliseconds first.
            Date date = DateTimeUtils.convertDate(ride.getScheduledTime(), DateTimeUtils.minutesToMilliseconds(ride.getStartTimeUTCOffset()));
            h.date.setText(String.format("%s %s", DateTimeUtils.formatShortDate(mContext, date), DateTimeUtils.formatTime(mContext, date)));
        } else {
            h.date.setText("");
        }

        if (ride.getFrom() != null && ride.getFrom().length() > 0) {
            h.from.setText(String.format("%s: %s", mContext.getString(R.string.from), ride.getFrom()));
        } else {
            // A missing or empty pickup shows the from label, then the colon string, a space and
            // the not-available text, in place of the "label: value" form above.
            h.from.setText(String.format("%s %s", mContext.getString(R.string.from).concat(mContext.getString(R.string.symbol_colon)), mContext.getString(R.string.na)));
        }


        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onRideClicked(ride);
                // The position captured at bind time becomes the selection, and the full redraw
                // rebinds every row with the new highlight.
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        // Set on every bind so that recycled rows do not keep an old selected state.
        h.itemView.setSelected(selectedPosition == position ? true : false);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        private TextView from;

        public ItemViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_ride_date);
            from = itemView.findViewById(R.id.tv_ride_from);
        }
    }

    public interface Callbacks {
        public void onRideClicked(RiderRide ride);
    }
}
