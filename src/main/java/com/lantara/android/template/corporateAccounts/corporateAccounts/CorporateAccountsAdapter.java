package com.lantara.android.template.corporateAccounts.corporateAccounts;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.template.R;
import com.google.gson.internal.$Gson$Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying Corporate Accounts in a {@link RecyclerView} on {@link CorporateAccountsFragment}.
 */
public class CorporateAccountsAdapter extends RecyclerView.Adapter<CorporateAccountsAdapter.ViewHolder> {

    private List<CorporateAccount> mAccounts;

    /**
     * Starts with an empty list so getItemCount and binding never see a null list before data
     * arrives.
     */
    public CorporateAccountsAdapter() {
        setData(new ArrayList<CorporateAccount>());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_corporate_account, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CorporateAccount account = mAccounts.get(position);
        // Null entries in the list are skipped and keep the recycled holder's old content.
        if (account == null) {
            return;
        }

        // An empty business name clears the text, so a recycled holder keeps no name of the item
        // it showed before.
        if (!TextUtils.isEmpty(account.getBusinessName())) {
            holder.mNameView.setText(account.getBusinessName());
        } else {
            holder.mNameView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mAccounts.size();
    }

    /**
     * Replace the current data with the specified {@code data} and notify.
     *
     * @param data Data set.
     */
    public void replaceData(List<CorporateAccount> data) {
        setData(data);
        notifyDataSetChanged();
    }

    private void setData(List<CorporateAccount> data) {
        // Rejects a null list at once, so later calls to get and size cannot fail on null.
        mAccounts = $Gson$Preconditions.checkNotNull(data);
    }

    /**
     * Reusable item view holder that stores view elements in memory for the adapter's views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Name view component.
         */
        private TextView mNameView;

        public ViewHolder(View view) {
            super(view);
            mNameView = (TextView) view.findViewById(R.id.corporate_account_item_name);
        }
    }
}
