package com.lantara.android.template;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.GeoDataClient;

import java.util.ArrayList;

/**
 * Adapter that holds Autocomplete predictions from the Places Geo Data Client.
 * {@link PlaceAutocomplete} is used to hold the result values from each autocomplete prediction result.
 * When {@link #updateValues(ArrayList)} is called, the adapter's existing list of items is cleared
 * and the given results are copied into it.
 */
public class PlacesAdapter extends ArrayAdapter<PlaceAutocomplete> {

    private static final String TAG = "PlaceAutocompleteAdapter";
    public static final String TYPE_DESTINATION = "destination";

    private ArrayList<PlaceAutocomplete> mResultList;

    /**
     * The GeoDataClient used to retrieve autocomplete predictions.
     */
    private GeoDataClient mGeoDataClient;

    /**
     * The bounds used to limit the range of places to search.
     */
    private LatLngBounds mBounds;

    /**
     * The autocomplete filter used to restrict queries to a specific set of place types.
     */
    private AutocompleteFilter mPlaceFilter;

    private String mPlaceType;

    /**
     * Initializes with a resource for text rows and autocomplete query bounds.
     *
     * @see ArrayAdapter#ArrayAdapter(Context, int)
     */
    public PlacesAdapter(Context context, int resource, GeoDataClient geoDataClient,
                         LatLngBounds bounds, AutocompleteFilter filter, String placeType) {
        super(context, resource);
        mGeoDataClient = geoDataClient;
        mBounds = bounds;
        mPlaceFilter = filter;
        mPlaceType = placeType;
    }

    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    @Override
    public int getCount() {
        // Until the first non-null update the list is null, and the count is 0 so the view asks
        // for no items.
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        // This is only safe for positions below getCount(). After a null update the old list is
        // kept and still served.
        return mResultList.get(position);
    }


    /**
     * Updates the items in the adapter.
     */
    public void updateValues(ArrayList<PlaceAutocomplete> resultList) {
        if (resultList != null) {
            if (mResultList != null) {
                mResultList.clear();
                mResultList.addAll(resultList);
            } else {
                // The first non-null list is kept by reference, not copied. Later updates clear
                // and refill that same list in place, so the caller's first list object is
                // changed.
                mResultList = resultList;
            }

            // An empty result invalidates the view, which closes the dropdown, instead of showing
            // an empty list.
            if (resultList.size() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        } else {
            notifyDataSetInvalidated();
        }
    }

}
