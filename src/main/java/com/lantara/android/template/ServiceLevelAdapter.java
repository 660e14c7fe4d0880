/*
 * Shows a flat list of service levels in a RecyclerView, where a null entry in the list marks a
 * section header and any other entry is a selectable service row. updateData replaces the list,
 * getItemViewType picks the row type from that null check, and onCreateViewHolder and
 * onBindViewHolder build and fill the matching holder. Corporate rows and personal rows restyle
 * the same views in different ways. Each bind therefore resets every styled view, because a holder
 * can be recycled between the two kinds. A click on a row reaches the Callback with the
 * ServiceLevel that was last bound to that holder.
 */
package com.lantara.android.template;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private Callback mCallback;
    /**
     * View types returned by getItemViewType. TYPE_HEADER is used for null entries in mItems, and
     * TYPE_SERVICELEVEL for all other entries.
     */
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_SERVICELEVEL = 1;
    /**
     * The adapter's own list, filled by updateData. Null elements stand for headers, so its size
     * counts headers and service rows alike.
     */
    private List<ServiceLevel> mItems;

    public ServiceLevelAdapter(Context context, Callback callback) {
        mItems = new ArrayList<ServiceLevel>();
        mContext = context;
        mCallback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType comes from getItemViewType, so the header layout is inflated only for null list
        // entries.
        if (viewType == TYPE_HEADER) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_service_title, parent, false);
            return new ServiceLevelHeaderViewHolder(itemLayoutView);
        }
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_service, parent, false);
        return new ServiceLevelViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The casts hold because each holder was created in onCreateViewHolder from the view type
        // of the same position.
        if (getItemViewType(position) == TYPE_HEADER) {
            onBindServiceLevelHeaderViewHolder((ServiceLevelHeaderViewHolder) holder, position);
        } else {
            onBindServiceLevelViewHolder((ServiceLevelViewHolder) holder, position);
        }
    }

    private void onBindServiceLevelHeaderViewHolder(ServiceLevelHeaderViewHolder serviceLevelHeaderViewHolder, int position) {
        // Only a header at position 0 reads as accounts, and a header anywhere else reads as
        // personal. For example, the list [null, a, null, b] shows an accounts header, then a,
        // then a personal header, then b.
        if (position == 0) {
            // Accounts
            serviceLevelHeaderViewHolder.mHeader.setText(mContext.getString(R.string.accounts));
        } else {
            // Personal
            serviceLevelHeaderViewHolder.mHeader.setText(mContext.getString(R.string.personal));
        }
    }

    private void onBindServiceLevelViewHolder(ServiceLevelViewHolder serviceLevelViewHolder, int position) {
        ServiceLevel serviceLevel = mItems.get(position);
        // The item and callback are stored on every bind, so a recycled holder's click handler
        // reports the item of the row it now shows.
        serviceLevelViewHolder.setItem(serviceLevel);
        serviceLevelViewHolder.setCallback(mCallback);

        // Corporate levels are recognised by comparing the numeric level type with the value of
        // the Corporate enum constant.
        if (serviceLevel.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
            // With no corporate account the row shows the corporate icon and no description.
            if (serviceLevel.getCorporateAccount() != null) {
                CorporateAccount corporateAccount = serviceLevel.getCorporateAccount();
                // A loaded image fills the icon edge to edge, so the padding and circle background
                // that setDefaultIcon may have left on an earlier bind are removed.
                if (!TextUtils.isEmpty(corporateAccount.getImage())) {
                    Glide.with(mContext)
                            .load(corporateAccount.getImage())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.ic_service_corporate)
                                    .error(R.drawable.ic_service_corporate))
                            .into(serviceLevelViewHolder.icon);
                    serviceLevelViewHolder.icon.setPadding(0, 0, 0, 0);
                    serviceLevelViewHolder.icon.setBackgroundResource(0);
                } else {
                    setDefaultIcon(serviceLevelViewHolder.icon, R.drawable.ic_service_corporate);
                }
                serviceLevelViewHolder.description.setTextColor(ContextCompat.getColor(mContext, R.color.white_light));
                serviceLevelViewHolder.description.setText(corporateAccount.getBusinessName());
            } else {
                setDefaultIcon(serviceLevelViewHolder.icon, R.drawable.ic_service_corporate);
                serviceLevelViewHolder.description.setText(null);
            }

            // These corporate-only settings are undone in the personal branch, because a recycled
            // holder may have last shown a personal row.
            serviceLevelViewHolder.mDescriptionView.setBackgroundResource(R.drawable.bg_client_rounded);
            serviceLevelViewHolder.mCorporateIcon.setVisibility(View.VISIBLE);
            serviceLevelViewHolder.container.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_corporate));

        } else {
            // The same image rule as for corporate accounts applies here, with the car icon as
            // placeholder, as error image and as fallback when there is no photo.
            if (!TextUtils.isEmpty(serviceLevel.getPhoto())) {
                Glide.with(mContext)
                        .load(serviceLevel.getPhoto())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_service_car)
                                .error(R.drawable.ic_service_car))
                        .into(serviceLevelViewHolder.icon);
                serviceLevelViewHolder.icon.setPadding(0, 0, 0, 0);
                serviceLevelViewHolder.icon.setBackgroundResource(0);
            } else {
                setDefaultIcon(serviceLevelViewHolder.icon, R.drawable.ic_service_car);
            }
           // Clears the corporate styling a recycled holder may still carry.
           serviceLevelViewHolder.mCorporateIcon.setVisibility(View.GONE);
            serviceLevelViewHolder.mDescriptionView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            serviceLevelViewHolder.description.setTextColor(ContextCompat.getColor(mContext, R.color.black_light));
            serviceLevelViewHolder.description.setText(serviceLevel.getDescription());
            serviceLevelViewHolder.container.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        // The title is set the same way for both kinds of row.
        serviceLevelViewHolder.title.setText(serviceLevel.getName());
    }

    /**
     * Shows a bundled icon with the layout's padding and background, after dropping any image load
     * still pending for the recycled holder.
     */
    private void setDefaultIcon(ImageView icon, int drawable) {
        Glide.with(mContext).clear(icon);
        // 8 dp is converted to pixels using the current display metrics, so the inset around the
        // bundled icon scales with screen density.
        int padding = (int) ViewUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 8);
        icon.setPadding(padding, padding, padding, padding);
        icon.setBackgroundResource(R.drawable.bg_client_circle);
        icon.setImageResource(drawable);
    }

    @Override
    public int getItemViewType(int position) {
        // A null element is the header marker; any other element is a service row.
        ServiceLevel serviceLevel = mItems.get(position);
        if (serviceLevel == null) {
            return TYPE_HEADER;
        }
        return TYPE_SERVICELEVEL;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not seen until the next call. A full refresh follows because positions and view types
     * may all change.
     */
    public void updateData(List<ServiceLevel> data) {
        mItems.clear();
        mItems.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one service row and reports clicks on the whole row. The onBind methods
     * set the item and callback before the row can report anything.
     */
    public static class ServiceLevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView description;
        private ImageView icon;
        private ImageView mCorporateIcon;
        private LinearLayout mDescriptionView;
        private TextView header;
        private FrameLayout container;
        private ServiceLevel mServiceLevel;
        private Callback mCallback;

        public ServiceLevelViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            icon = (ImageView) itemLayoutView.findViewById(R.id.iv_ride_services_icon);
            mCorporateIcon = (ImageView) itemLayoutView.findViewById(R.id.iv_service_corporate);
            mDescriptionView = (LinearLayout) itemLayoutView.findViewById(R.id.ll_service_description);
            container = (FrameLayout) itemLayoutView.findViewById(R.id.framelayout_service_container);
            title = (TextView) itemLayoutView.findViewById(R.id.tv_ride_services_title);
            description = (TextView) itemLayoutView.findViewById(R.id.tv_ride_services_description);
            itemLayoutView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click that arrives before the holder has both an item and a callback is ignored.
            if (mCallback == null || mServiceLevel == null) return;
            mCallback.onServiceLevelClicked(mServiceLevel);
        }

        public void setItem(ServiceLevel serviceLevel) {
            mServiceLevel = serviceLevel;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }
    }

    /**
     * Holds the single text view of a section header, whose text is chosen by position during
     * bind.
     */
    public static class ServiceLevelHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeader;

        public ServiceLevelHeaderViewHolder(View headerView) {
            super(headerView);
            mHeader = (TextView) itemView.findViewById(R.id.tv_service_title_header);
        }
    }

    /**
     * Implemented by the screen that owns the adapter, to react when a service row is chosen.
     */
    public interface Callback {
        public void onServiceLevelClicked(ServiceLevel serviceLevel);
    }
}
