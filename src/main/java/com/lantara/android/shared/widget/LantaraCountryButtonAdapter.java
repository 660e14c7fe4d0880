/*
 * Builds each row of the country selection list: a flag image, the country name and its dial code
 * for one LocaleCountry. A row view is inflated only when the list has none to recycle, and its
 * three child views are kept in a ViewHolder stored as the view's tag, so later binds only refill
 * them. The flag is looked up by resource name on every bind.
 */
package com.lantara.android.shared.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocaleCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * LantaraCountryButtonAdapter
 * Class that creates the views for the select country dialog.
 */
public class LantaraCountryButtonAdapter extends ArrayAdapter<LocaleCountry>
{
    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's list, which is not copied, so the
     * rows follow that list's order and size.
     */
    private List<LocaleCountry> mCountries = new ArrayList<>();

    public LantaraCountryButtonAdapter(Context context, List<LocaleCountry> objects)
    {
        super(context, R.layout.dr_listitem_country, objects);
        mContext = context;
        mCountries = objects;
    }

    @Override
    public int getCount()
    {
        return mCountries.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LocaleCountry localeCountry = mCountries.get(position);

        ViewHolder mViewHolder;

        // A null convertView means there is no recycled row. Inflating with the parent but
        // attachToRoot false gives the row the list's layout params without adding it to the list
        // yet.
        if (convertView == null)
        {
            mViewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.dr_listitem_country, parent, false);

            mViewHolder.mFlagView = (ImageView)convertView.
                findViewById(R.id.dr_listitem_country_imageview);
            mViewHolder.mNameView = (TextView)convertView.
                findViewById(R.id.dr_listitem_country_name_textview);
            mViewHolder.mDialCodeView = (TextView)convertView.
                findViewById(R.id.dr_listitem_country_code_textview);

            // Cache it
            convertView.setTag(mViewHolder);
        }
        else
        {
            // View is cached
            mViewHolder = (ViewHolder)convertView.getTag();
        }

        // Same "country_" + lower-case code naming rule as LantaraCountryButton.updateUI, e.g.
        // "US" gives "country_us", in any device locale.
        int flagId = mContext.getResources().getIdentifier("country_"
                + localeCountry.getCode().toLowerCase(Locale.ENGLISH),
            "drawable", this.getContext().getPackageName());

        // The flag id is resolved again on every bind rather than stored in the holder, because a
        // recycled row may show a different country.
        Drawable flag = ContextCompat.getDrawable(this.getContext(), flagId);

        mViewHolder.mFlagView.setImageDrawable(flag);
        mViewHolder.mNameView.setText(localeCountry.getName());
        mViewHolder.mDialCodeView.setText(localeCountry.getDialCode());

        return convertView;
    }

    /**
     * Holds the three child views found once per inflated row, so rebinding a recycled row skips
     * the findViewById calls.
     */
    static class ViewHolder
    {
        private ImageView mFlagView;
        private TextView mNameView;
        private TextView mDialCodeView;
    }
}
