/*
 * Lays out preferred and blocked drivers as one sectioned list, each group under a title row, and
 * passes row taps back to the hosting context. updateData stores both lists and rebuilds mHeaders,
 * whose indices line up with list positions so that a non-null entry marks a title row.
 * getItemCount, getItemViewType and getUserForPosition all derive their answers from the same
 * sizes, so they must change together. For example, 2 preferred and 3 blocked drivers give
 * position 0 as a title, 1 to 2 preferred, 3 a title and 4 to 6 blocked.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.R;

import java.util.ArrayList;
import java.util.List;

public class DriverPreferencesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM = 1;

    private Context mContext;
    private Callback mCallback;

    /**
     * Position-aligned: it holds a title at each title row's index and null at each preferred row
     * that comes before the blocked title. It has no entries past the last title.
     */
    private List<String> mHeaders;
    private List<User> mPreferredDrivers;
    private List<User> mRejectedDrivers;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mPhotoView;
        private TextView mNameView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mPhotoView = (CircleImageView) itemView.findViewById(R.id.dr_driver_preference_photo);
            mNameView = (TextView) itemView.findViewById(R.id.dr_driver_preference_name);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleView;

        public HeaderViewHolder(View view) {
            super(view);
            mTitleView = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    public DriverPreferencesAdapter(Context context) {
        mContext = context;

        mHeaders = new ArrayList<String>();
        mPreferredDrivers = new ArrayList<User>();
        mRejectedDrivers = new ArrayList<User>();

        // The context has to implement Callback; any other context fails here with a
        // ClassCastException that names it, rather than on the first tap.
        try {
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callback");
        }
    }

    /**
     * A null argument keeps the list already held, so one group can be refreshed alone. The lists
     * given are stored as they are, not copied.
     */
    public void updateData(List<User> preferredDrivers, List<User> rejectedDrivers) {
        if (preferredDrivers != null) {
            mPreferredDrivers = preferredDrivers;
        }

        if (rejectedDrivers != null) {
            mRejectedDrivers = rejectedDrivers;
        }

        //Update Headers
        mHeaders.clear();
        if (mPreferredDrivers.size() > 0) {
            mHeaders.add(mContext.getString(R.string.preferred_drivers));
            // Null placeholders fill indices 1 to P so the blocked title lands at index P + 1,
            // right after the last preferred row; with P = 2 the headers are [preferred title,
            // null, null, blocked title].
            if (mRejectedDrivers.size() > 0) {
                for (User user : mPreferredDrivers) {
                    mHeaders.add(null);
                }
                mHeaders.add(mContext.getString(R.string.blocked_drivers));
            }
        } else if (mRejectedDrivers.size() > 0) {
            mHeaders.add(mContext.getString(R.string.blocked_drivers));
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_driver_preference, parent, false);
            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder, position);
        } else {
            bindItem((ItemViewHolder) holder, position);
        }
    }

    private void bindHeader(HeaderViewHolder holder, int position) {
        holder.mTitleView.setText(mHeaders.get(position));
    }

    private void bindItem(ItemViewHolder holder, final int position) {
        final User user = getUserForPosition(position);

        // With a null first name the name is cleared, so a recycled row keeps no previous
        // driver's name.
        if (user.getFirstName() != null) {
            String name = (user.getLastName() != null)? user.getFirstName() + " " + user.getLastName() : user.getFirstName();
            holder.mNameView.setText(name);
        } else {
            holder.mNameView.setText("");
        }

        // With no photo any pending load is cleared and the default image shown, so a recycled
        // row keeps no previous driver's image.
        if (!TextUtils.isEmpty(user.getPhoto())) {
            Glide.with(mContext)
                    .load(user.getPhoto())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big))
                    .into(holder.mPhotoView);
        } else {
            Glide.with(mContext).clear(holder.mPhotoView);
            holder.mPhotoView.setImageResource(R.drawable.ic_profile_big);
        }

        // The listener is set on every bind, so a recycled row reports the driver now bound to it
        // and not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onDriverClicked(user);
            }
        });
    }

    /**
     * Maps a list position to a driver by skipping title rows. Preferred rows start at 1, so
     * position p gives index p - 1. Blocked rows follow one title, P preferred rows and a second
     * title, so P + 2 is subtracted. With 2 preferred drivers, position 4 gives blocked index 0;
     * with none, position 1 gives blocked index 0.
     */
    private User getUserForPosition(int position) {
        if (position <= mPreferredDrivers.size()) {
            return mPreferredDrivers.get(position - 1);
        } else {
            if (mPreferredDrivers.size() > 0) {
                return mRejectedDrivers.get(position - (mPreferredDrivers.size() + 2));
            } else {
                return mRejectedDrivers.get(position - 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With no titles there are no rows, because getItemCount then returns 0.
        if (mHeaders.size() == 0) {
            return -1;
        }

        if (isHeaderItem(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private boolean isHeaderItem(int position) {
        // Indices past the end of mHeaders, such as every blocked row, count as items, and so do
        // the null placeholders.
        return position < mHeaders.size() && mHeaders.get(position) != null;
    }

    @Override
    public int getItemCount() {
        if (mHeaders.size() > 0) {
            if (mPreferredDrivers.size() > 0 && mRejectedDrivers.size() > 0) {
                // There are two title rows when both groups are present and one otherwise; 2
                // preferred and 3 blocked drivers give 7 rows.
                return mPreferredDrivers.size() + mRejectedDrivers.size() + 2;
            } else {
                return mPreferredDrivers.size() + mRejectedDrivers.size() + 1;
            }
        }
        return 0;
    }

    public interface Callback {
        void onDriverClicked(User user);
    }
}
