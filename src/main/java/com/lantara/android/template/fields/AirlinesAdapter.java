/*
 * Shows airlines in an autocomplete dropdown and narrows them as the user types. The adapter keeps
 * two copies of the caller's list. The copy passed to ArrayAdapter is what the dropdown shows, and
 * each filter pass replaces it. mAirlines stays whole and is what every pass searches. getFilter
 * builds the matches off the UI thread, publishResults swaps them into the shown list, and getView
 * draws each row as "IATA: name".
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lantara.android.sdk.model.Airline;

import java.util.ArrayList;
import java.util.List;

public class AirlinesAdapter extends ArrayAdapter<Airline> implements Filterable {
    /**
     * The full list, which filtering never changes, so narrowing on one pass never shrinks the
     * results of a later pass.
     */
    private List<Airline> mAirlines;

    public AirlinesAdapter(@NonNull Context context, @LayoutRes int resource, List<Airline> list) {
        // The adapter filters its own copy, so the caller's list keeps every airline.
        super(context, resource, new ArrayList<>(list));
        mAirlines = new ArrayList<>();
        mAirlines.addAll(list);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        // Airline values
        Airline airline = getItem(position);

        // A reused row keeps its TextView in its tag, so findViewById runs only when a row is
        // first inflated.
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (view == null) {
            // If there's no view to re-use, inflate a brand new view for row
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Rows always use the platform single-line layout, whatever resource id the
            // constructor was given.
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            viewHolder.text = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(viewHolder);
        } else {
            // view already defined, retrieve view holder
            viewHolder = (ViewHolder) view.getTag();
        }

        // This is the same "IATA: name" text that AirportCheckbox writes into the field when a row
        // is picked.
        viewHolder.text.setText(String.format("%s: %s", airline.getIata(), airline.getName()));

        return view;
    }

    @Override
    @NonNull
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Airline> airlineList = getFilteredAirlines(constraint);
                if (airlineList != null) {
                    filterResults.values = airlineList;
                    filterResults.count = airlineList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The results replace the whole shown list; when nothing matches, the list is left
                // empty and the adapter is invalidated rather than marked as changed.
                clear();
                if (results != null && results.count > 0) {
                    addAll((ArrayList<Airline>) results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Keeps the source order and accepts a prefix match on either the name or the IATA code. For
     * example, typing "a" keeps an airline with IATA "AB" and any airline whose name starts with
     * "A" or "a".
     */
    private List<Airline> getFilteredAirlines(CharSequence constraint) {
        List<Airline> airlines = new ArrayList<Airline>(mAirlines.size());
        for (Airline airline : mAirlines) {
            if (startsWithIgnoreCase(airline.getName(), constraint) || startsWithIgnoreCase(airline.getIata(), constraint)) {
                airlines.add(airline);
            }
        }
        return airlines;
    }

    private boolean startsWithIgnoreCase(String text, CharSequence constraint) {
        // Empty text never matches, while an empty constraint matches any non-empty text, since
        // every string starts with "".
        return !TextUtils.isEmpty(text) && text.toLowerCase().startsWith(constraint.toString().toLowerCase());
    }

    public static class ViewHolder {
        private TextView text;
    }
}
