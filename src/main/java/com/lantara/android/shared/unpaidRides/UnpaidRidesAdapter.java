/*
 * Shows per-currency unpaid-ride summaries as list rows, each with a ride count in plural form and
 * a formatted total. getCount and getView read the list passed to the constructor, not the
 * ArrayAdapter's own storage, so that list alone sets the number of rows. Each inflated row keeps
 * its two text views in a ViewHolder tag, so recycled rows skip the view lookups.
 */
package com.lantara.android.shared.unpaidRides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;
import com.lantara.android.shared.util.TextUtils;

import java.util.List;

public class UnpaidRidesAdapter extends ArrayAdapter<UnpaidRides> {
	private Context mContext;
	private List<UnpaidRides> mUnpaidRidesList;

	static class ViewHolder {
		private TextView mCountView;
		private TextView mAmountView;
	}

	public UnpaidRidesAdapter(Context ctx, List<UnpaidRides> unpaidRidesList) {
		// The superclass gets only the layout id and no items, so its own item list stays empty;
		// that is why getCount is overridden.
		super(ctx, R.layout.dr_listitem_unpaid_ride);
		mContext = ctx;
		mUnpaidRidesList = unpaidRidesList;
	}

	@Override
	public int getCount() {
		return mUnpaidRidesList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		UnpaidRides unpaidRides = mUnpaidRidesList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dr_listitem_unpaid_ride, parent, false);

			viewHolder.mCountView = (TextView) convertView.findViewById(R.id.dr_unpaid_ride_count);
			viewHolder.mAmountView = (TextView) convertView.findViewById(R.id.dr_unpaid_ride_amount);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The count goes in twice, once to pick the plural form and once as the format argument;
		// for example, 1 picks the singular form in English.
		viewHolder.mCountView.setText(mContext.getResources().getQuantityString(R.plurals.num_rides, unpaidRides.getCount(), unpaidRides.getCount()));
		viewHolder.mAmountView.setText(TextUtils.formatPriceAsString(unpaidRides.getTotal(), unpaidRides.getCurrency()));
		return convertView;
	}
}
