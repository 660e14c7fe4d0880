package com.lantara.android.template;

/**
 * One autocomplete suggestion: the place id (null for the typed-address fallback) and the text
 * shown in the list.
 */
public class PlaceAutocomplete {

    public CharSequence placeId;
    public CharSequence description;

    public PlaceAutocomplete(CharSequence placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    /**
     * PlacesAdapter is an ArrayAdapter, which shows each item's toString() in its text row.
     */
    @Override
    public String toString() {
        return description.toString();
    }
}
