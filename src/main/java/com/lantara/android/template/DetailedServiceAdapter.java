/*
 * Shows a list of ride service options with icon, name, description, ETA and price, and reports
 * row taps to a callback. The caller passes the main list to updateData, which appends the
 * separately stored extra services, sorts the combined list by the current sort order and redraws
 * all rows. Binding styles each row by type: corporate levels get the business image, a rounded
 * description and a tinted container, and other levels get a provider-specific icon. The sort
 * order also picks whether ETA or price is bold, so calling setSortOrder and then updateData keeps
 * order and emphasis in step.
 */
package com.lantara.android.template;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.template.model.DetailedService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetailedServiceAdapter extends RecyclerView.Adapter<DetailedServiceAdapter.ViewHolder> {
    ///////////////////////////////////////////////////////////////////////////
    // constants
    ///////////////////////////////////////////////////////////////////////////

    public static final String SORT_ORDER_PRICE = "price";
    public static final String SORT_ORDER_ETA = "eta";

    ///////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////

    private Context mContext;
    /**
     * Changing it neither re-sorts nor redraws; the next updateData applies it. Only the two
     * constants above are recognized, and any other value leaves the list unsorted and the fonts
     * as they were.
     */
    private String mSortOrder = SORT_ORDER_ETA;
    /**
     * The rows actually displayed: the last updateData list followed by the extra services, then
     * sorted.
     */
    private List<DetailedService> mItems = new ArrayList<>();
    private Callback mCallback;
    /**
     * Kept apart from mItems so each updateData call appends it again; changing it shows nothing
     * until updateData runs.
     */
    private List<DetailedService> mLyftServices = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // constructors
    ///////////////////////////////////////////////////////////////////////////

    public DetailedServiceAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    ///////////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////////

    public void setSortOrder(final String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list are not seen.
     */
    public void setLyftServices(List<DetailedService> services) {
        mLyftServices.clear();
        mLyftServices.addAll(services);
    }

    ///////////////////////////////////////////////////////////////////////////
    // overridden
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_service_compare, parent, false);
        return new ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Item and callback are set again on every bind because holders are recycled across rows.
        // For the same reason each branch below sets padding, background, color filter, visibility
        // and colors explicitly, since a recycled holder still carries whatever its previous row
        // set.
        final DetailedService service = mItems.get(position);
        holder.setItem(service);
        holder.setCallback(mCallback);

        // setup image and description
        if (service.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
            // setup image
            if (!TextUtils.isEmpty(service.getBusinessImage())) {
                // Zero padding lets the business image fill the circle; the corporate drawable
                // shows while loading and on error.
                holder.icon.setPadding(0, 0, 0, 0);
                Glide.with(mContext)
                        .load(service.getBusinessImage())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_service_corporate)
                                .error(R.drawable.ic_service_corporate))
                        .into(holder.icon);
            } else {
                // Without an image the fallback drawable is inset by 8 dp, converted to pixels for
                // the screen density.
                int padding = (int) ViewUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 8);
                holder.icon.setPadding(padding, padding, padding, padding);
                // Cancels any load still pending from the holder's previous row, so it cannot
                // overwrite the drawable set next.
                Glide.with(mContext).clear(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_service_corporate);
            }
            holder.icon.setBackgroundResource(R.drawable.bg_client_circle);
            holder.icon.setColorFilter(ContextCompat.getColor(mContext, android.R.color.transparent));

            // setup description
            holder.description.setTextColor(ContextCompat.getColor(mContext, R.color.white_light));
            holder.description.setText(service.getBusinessName());
            holder.mDescriptionView.setBackgroundResource(R.drawable.bg_client_rounded);

            // setup corporate icon
            holder.mCorporateIcon.setVisibility(View.VISIBLE);

            // setup container
            holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_corporate));
        } else {

            // setup image
            if (service.getProvider().contentEquals("client")) {
                // Only the "client" provider loads a photo; once one is requested the padding is
                // zeroed and the car drawable shows while loading and on error.
                if (!TextUtils.isEmpty(service.getPhoto())) {
                    Glide.with(mContext)
                            .load(service.getPhoto())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.ic_service_car)
                                    .error(R.drawable.ic_service_car))
                            .into(holder.icon);
                    holder.icon.setPadding(0, 0, 0, 0);
                } else {
                    final int padding = (int) ViewUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 8);
                    holder.icon.setPadding(padding, padding, padding, padding);
                    Glide.with(mContext).clear(holder.icon);
                    holder.icon.setImageResource(R.drawable.ic_service_car);
                }
                holder.icon.setBackgroundResource(R.drawable.bg_client_circle);
                holder.icon.setColorFilter(ContextCompat.getColor(mContext, android.R.color.transparent));
            } else if (service.getProvider().contentEquals("lyft")) {
                // This provider never loads an image: it always gets a fixed logo on its own
                // circle, tinted white and inset by 8 dp.
                final int padding = (int) ViewUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 8);

                // A load still pending from the holder's previous row would replace the logo.
                Glide.with(mContext).clear(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_integration_logo_lyft);
                holder.icon.setBackgroundResource(R.drawable.bg_lyft_circle);
                holder.icon.setColorFilter(ContextCompat.getColor(mContext, android.R.color.white));
                holder.icon.setPadding(padding, padding, padding, padding);
            }

            // setup description
            holder.mCorporateIcon.setVisibility(View.GONE);
            // Clears the rounded corporate background a recycled holder may still have.
            holder.mDescriptionView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            holder.description.setTextColor(ContextCompat.getColor(mContext, R.color.black_light));
            holder.description.setText(service.getDescription());
            holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        // setup title
        holder.title.setText(service.getName());

        // setup eta
        if (service.isValidEta()) {
            // The ETA is in seconds from now: for example getEta() of 300 gives an end time 300000
            // ms after the current time, and calculateTime formats the span between the two.
            long currentTime = System.currentTimeMillis();
            holder.eta.setText(DateTimeUtils.calculateTime(mContext,
                    currentTime, currentTime + DateTimeUtils.secondsToMilliseconds(service.getEta())));
        } else {
            // A missing ETA, like a missing price below, shows the double-dash symbol.
            holder.eta.setText(mContext.getString(R.string.symbol_double_dash));
        }

        // setup price
        if (service.isValidPrice()) {
            holder.price.setText(com.lantara.android.shared.util.TextUtils.formatPriceAsString(
                    service.getPrice(), service.getCurrencyCode(), false));
        } else {
            holder.price.setText(mContext.getString(R.string.symbol_double_dash));
        }

        // setup font type for ETA and Price
        if (mSortOrder.contentEquals(SORT_ORDER_ETA)) {
            // The field the list is sorted by is shown bold, and the other is reset to normal
            // because the holder may be recycled.
            holder.eta.setTypeface(Typeface.DEFAULT_BOLD);
            holder.price.setTypeface(Typeface.DEFAULT);
        } else if (mSortOrder.contentEquals(SORT_ORDER_PRICE)) {
            holder.price.setTypeface(Typeface.DEFAULT_BOLD);
            holder.eta.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void updateData(List<DetailedService> items) {
        // Insert items and sort them
        mItems.clear();
        mItems.addAll(items);
        // The extra services always follow the main items before sorting. Collections.sort is
        // stable, so ties keep this order: a main item and an extra one with equal price stay main
        // first.
        mItems.addAll(mLyftServices);

        // Sort detailed services
        sortDetailedServiceLevels();

        // Redraws every row, which also reapplies the bold style for the current sort order.
        notifyDataSetChanged();
    }

    private void sortDetailedServiceLevels() {
        if (mSortOrder.contentEquals(SORT_ORDER_ETA)) {
            sortServicesByETA();
        } else if (mSortOrder.contentEquals(SORT_ORDER_PRICE)) {
            sortServicesByPrice();
        }
    }

    private void sortServicesByPrice() {
        Collections.sort(mItems, new Comparator<DetailedService>() {
            @Override public int compare(DetailedService left, DetailedService right) {
                if (left.isValidPrice() && right.isValidPrice()) {
                    // Ascending by price: left 1200 and right 900 gives 300, so right sorts first.
                    // A valid price always precedes an invalid one.
                    return left.getPrice() - right.getPrice();
                } else if (left.isValidPrice()) {
                    return -1;
                } else {
                    // Invalid prices are one equal group after the valid ones.
                    return right.isValidPrice() ? 1 : 0;
                }
            }
        });
    }

    private void sortServicesByETA() {
        Collections.sort(mItems, new Comparator<DetailedService>() {
            @Override public int compare(DetailedService service1, DetailedService service2) {
                if (service1.isValidEta() && service2.isValidEta()) {
                    // Ascending by ETA in seconds: 120 against 480 gives -360, so the 120-second
                    // service comes first.
                    return service1.getEta() - service2.getEta();
                } else if (service1.isValidEta()) {
                    return -1;
                } else {
                    // As with price, invalid ETAs are one equal group after the valid ones.
                    return service2.isValidEta() ? 1 : 0;
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // ViewHolder
    ///////////////////////////////////////////////////////////////////////////

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private ImageView mCorporateIcon;
        private LinearLayout mDescriptionView;
        private TextView title;
        private TextView description;
        private LinearLayout mContainer;
        private TextView eta;
        private TextView price;
        private Callback mCallback;
        private DetailedService mService;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.service_compare_imageview_icon);
            mCorporateIcon = itemView.findViewById(R.id.service_compare_imageview_corporate_icon);
            mDescriptionView = itemView.findViewById(R.id.service_compare_linearlayout_description);
            title = itemView.findViewById(R.id.service_compare_textview_title);
            description = itemView.findViewById(R.id.service_compare_textview_description);
            mContainer = itemView.findViewById(R.id.service_compare_linearlayout_container);
            eta = itemView.findViewById(R.id.service_compare_textview_eta);
            price = itemView.findViewById(R.id.service_compare_textview_price);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click before the first bind, when no item or callback is set yet, is ignored.
            if (mCallback == null || mService == null) return;
            mCallback.onServiceLevelClicked(mService);
        }

        public void setItem(DetailedService item) {
            mService = item;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // interface callback
    ///////////////////////////////////////////////////////////////////////////

    public interface Callback {
        /**
         * Receives the service last bound to the tapped row.
         */
        void onServiceLevelClicked(DetailedService service);
    }
}
