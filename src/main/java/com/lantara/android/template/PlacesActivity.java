/*
 * Lets the user choose a place and hands it back to the calling screen as JSON. There are three
 * ways to choose: type into an autocomplete field backed by the Places GeoDataClient, tap a stored
 * recent place, or tap a saved home or work location loaded from the account's user metadata. Each
 * keystroke requests predictions, and autoPredictionsCallback loads them into PlacesAdapter.
 * Picking a prediction fetches the place's details through mUpdatePlaceDetailsCallback, which
 * saves the place to recents. All of these paths end in returnToSetup, which sets the result and
 * finishes. The shared fields query, placeType and mPlaces connect the callbacks to the text
 * watcher and the recents list.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.PlacesUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for entering Places (Autocomplete)
 */

public class PlacesActivity extends BaseRideActivity
        implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = PlacesActivity.class.getSimpleName();
    /**
     * The only place type getPlaceType produces; when active it turns an empty prediction list
     * into a free-text entry that is saved as a custom place.
     */
    public static final String TYPE_DESTINATION = "destination";

    /**
     * Intent extra key; when the extra is absent, onCreate treats it as true, so saved home and
     * work locations are requested by default.
     */
    public final static String EXTRA_SHOW_LOCATIONS = "show_locations";
    /**
     * Intent extra key holding an int code that getPlaceType turns into the placeType string.
     */
    private final static String EXTRA_PLACETYPE = "placeType";
    private boolean showLocations;
    /**
     * Stays null for any code other than 1, including the -1 used when the extra is missing, which
     * disables the free-text fallback.
     */
    private String placeType;  // can be origin or destination
    private GeoDataClient mGeoDataClient;
    /**
     * Recent places in display order; row positions in lvPlaces index straight into this list, and
     * storePlaceInRecents persists the whole list after each addition.
     */
    private List<RecentPlace> mPlaces = new ArrayList<>();

    private TextView mRecentsView;
    private ListView lvPlaces;
    /**
     * Latest text in the autocomplete field; prediction callbacks compare against it to drop stale
     * answers, and it becomes the description of the free-text entry.
     */
    private String query;

    private FrameLayout mHomeContainer;
    private TextView mHomeText;
    /**
     * Set only by setSavedLocations, and returned as is when the home container is tapped.
     */
    private RecentPlace mHomePlace;

    private FrameLayout mWorkContainer;
    private TextView mWorkText;
    private RecentPlace mWorkPlace;

    /**
     * Created in doGetUserMetadata and passed to session validation so both steps share one
     * dialog.
     */
    private ProgressDialog mProgressDialog;


    /*
     * We use an adapter to provide Autocomplete suggestions.
     */
    private PlacesAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_new);

        // see if we need to show locations ...
        Intent intent = getIntent();
        showLocations = intent.getBooleanExtra(EXTRA_SHOW_LOCATIONS, true);
        // A missing extra yields -1, which maps to a null placeType.
        placeType = getPlaceType(intent.getIntExtra(EXTRA_PLACETYPE, -1));

        mGeoDataClient = Places.getGeoDataClient(this);

        // Set up the adapter that will retrieve suggestions from the Places Geo Data Client.
        final AutoCompleteTextView autocomplete = findViewById(R.id.autocomplete_places);
        autocomplete.setOnItemClickListener(mAutocompleteClickListener);

        // Without a last known location the search is centred on 0,0, so the bounds builder below
        // always has one point to include.
        LatLng currentLocation = LocationUtils.getLastLatLng(this);
        if (currentLocation == null) {
            currentLocation = new LatLng(0.0, 0.0);
        }
        // Built from a single point, so its southwest and northeast corners are the same; these
        // bounds are reused for every prediction request and by the adapter.
        final LatLngBounds bounds = new LatLngBounds.Builder().include(currentLocation).build();
        mAdapter = new PlacesAdapter(this, android.R.layout.simple_list_item_1,
                mGeoDataClient, bounds, null, placeType);
        autocomplete.setAdapter(mAdapter);
        // Predictions are fetched here rather than by the adapter; the adapter only shows what
        // updateValues gives it.
        autocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString();
                // Every keystroke starts a new prediction request; an answer that arrives after
                // the text has changed again is dropped, so the last typed wins.
                final String requested = query;
                mGeoDataClient.getAutocompletePredictions(query, bounds, null)
                        .addOnCompleteListener(new OnCompleteListener<AutocompletePredictionBufferResponse>() {
                            @Override
                            public void onComplete(@NonNull Task<AutocompletePredictionBufferResponse> task) {
                                // For example, if "pa" is typed and then "par", a reply for "pa"
                                // that arrives late is ignored because requested is "pa" while
                                // query is "par".
                                if (requested.equals(query)) {
                                    autoPredictionsCallback.onComplete(task);
                                }
                            }
                        });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mRecentsView = findViewById(R.id.tv_places_recent);
        lvPlaces = findViewById(R.id.lv_places_list);

        mHomeContainer = findViewById(R.id.dr_places_home_container);
        mHomeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the home place that setSavedLocations stored from the user metadata.
                returnToSetup(mHomePlace);
            }
        });

        mWorkContainer = findViewById(R.id.dr_places_work_container);
        mWorkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToSetup(mWorkPlace);
            }
        });


        // retrieve the Home and Work views so we can add Home and Work locations
        mHomeText = findViewById(R.id.dr_places_home);
        mWorkText = findViewById(R.id.dr_places_work);

        // Recents load synchronously before any network work, so the list can show while metadata
        // is still loading.
        getRecentPlaces();

        // Metadata is fetched only when the caller allows saved locations and a signed-in account
        // exists.
        if ((showLocations) && (SessionUtils.hasActiveAccount(this))) {
            doGetUserMetadata();
        }
    }

    /**
     * Shows a progress dialog, validates the session, then queues a Volley request for the user
     * metadata with the session's access token; the responses dismiss the dialog and fill home and
     * work or report the error.
     */
    private void doGetUserMetadata() {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The screen may have closed while the session was being validated, so no request
                // is sent then.
                if (isFinishing()) return;

                Request request = RequestHelper.getInstance(PlacesActivity.this)
                        .BuildGetUserMetadataRequest(SessionUtils.getAccessToken(PlacesActivity.this),
                                new Response.Listener<UserMetadata>() {
                                    @Override
                                    public void onResponse(UserMetadata response) {
                                        if (isFinishing()) return;

                                        if (response != null) {
                                            mProgressDialog.dismiss();
                                            setSavedLocations(response);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(PlacesActivity.this, error);
                                        }
                                    }
                                }).setTag(this);

                // The request runs on the shared Volley queue; its listeners run after onCreate
                // has returned.
                VolleyHelper.getInstance(PlacesActivity.this).addToRequestQueue(request);
            }
        });
    }

    /**
     * Both the stored label and the string resources are lowercased, so "Home" and "HOME" both
     * match the home entry; labels that match neither are ignored, and a later entry with the same
     * label overwrites an earlier one.
     */
    private void setSavedLocations(UserMetadata userMetadata) {
        // each location carries a label, an address and a coordinate list
        if (userMetadata.getLocations() != null) {
            for (Location location : userMetadata.getLocations()) {
                String label = location.getLabel().toLowerCase();
                if (label.contentEquals(getString(R.string.home).toLowerCase())) {
                    mHomePlace = new RecentPlace(getString(R.string.home), location.getAddress(),
                            LocationUtils.getLatLngFromList(location.getCoordinate()));
                    mHomeText.setText(location.getAddress());
                    mHomeContainer.setVisibility(View.VISIBLE);
                } else if (label.contentEquals(getString(R.string.work).toLowerCase())) {
                    mWorkPlace = new RecentPlace(getString(R.string.work), location.getAddress(),
                            LocationUtils.getLatLngFromList(location.getCoordinate()));
                    mWorkText.setText(location.getAddress());
                    mWorkContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Called here rather than in onCreate so the toolbar back button is set up after the base
        // class finishes its post-create work.
        super.onPostCreate(savedInstanceState);
        // Back Button on Toolbar
        setToolbarBack();
    }

    /**
     * Listener that handles selections from suggestions from the AutocompleteTextView that
     * displays Place suggestions.
     * Gets the place id of the selected item and issues a request to the Places Geo Data Client
     * to retrieve more details about the place.
     *
     * @see GeoDataClient#getPlaceById(String...)
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // get item details ...
            final PlaceAutocomplete item = mAdapter.getItem(position);
            // A null item is ignored, so the click does nothing.
            if (item == null) return;

            Log.i(TAG, "Autocomplete item selected: " + item.description);

            // when the placeId is null, handle "No Results Found" selection
            // store address directly into Recents, if placeType is "destination"
            if (item.placeId == null) {
                // A null placeId marks the free-text row added for destinations; it is stored and
                // returned without a details lookup.
                if (placeType != null) {
                    if (placeType.equals(TYPE_DESTINATION)) {
                        createAndStoreCustomPlace(item);
                        return;
                    }
                }
            }

            /*
             Issue a request to the Places Geo Data Client to retrieve a Place object with
             additional details about the place.
              */

            String placeId = String.valueOf(item.placeId);
            // The reply is handled asynchronously by mUpdatePlaceDetailsCallback, which finishes
            // the activity on success.
            mGeoDataClient.getPlaceById(placeId).addOnCompleteListener(mUpdatePlaceDetailsCallback);
            Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Callback for results from a Places Geo Data Client query that stores the first place result
     * in Recents and returns it to the caller.
     */
    private OnCompleteListener<PlaceBufferResponse> mUpdatePlaceDetailsCallback
            = new OnCompleteListener<PlaceBufferResponse>() {
        @Override
        public void onComplete(@NonNull Task<PlaceBufferResponse> task) {
            // On failure the error is only logged and the screen stays open for another choice.
            if (task.isSuccessful()) {

                PlaceBufferResponse places = task.getResult();
                if (places != null) {
                    // Only the first place in the buffer is used.
                    if (places.getCount() > 0) {
                        // Get the Place object from the buffer.
                        final Place place = places.get(0);

                        // store place data in Recent for the user later
                        RecentPlace thisPlace = new RecentPlace(place.getName().toString(),
                                place.getAddress().toString(),
                                place.getLatLng());
                        // The airport flag is set only when the place reports its type list.
                        if (place.getPlaceTypes() != null) {
                            thisPlace.setAirport(place.getPlaceTypes().contains(Place.TYPE_AIRPORT));
                        }
                        // The place is stored before returnToSetup, because that call finishes the
                        // activity.
                        storePlaceInRecents(thisPlace);

                        returnToSetup(thisPlace);

                    }
                    // The buffer is released after its data has been copied into thisPlace.
                    if (places != null) places.release();
                }
            } else {
                // Request did not complete successfully
                Log.e("Error", "API Failed: " + task.getException().getLocalizedMessage().toString());
            }
        }
    };


    /**
     * Callback for autocomplete prediction results that fills the adapter with the suggestions.
     */
    private OnCompleteListener<AutocompletePredictionBufferResponse> autoPredictionsCallback
            = new OnCompleteListener<AutocompletePredictionBufferResponse>() {
        @Override
        public void onComplete(@NonNull Task<AutocompletePredictionBufferResponse> task) {

            // A failed request shows a toast and leaves the current suggestions in the adapter
            // unchanged.
            if (!task.isSuccessful()) {
                Toast.makeText(PlacesActivity.this, "Error contacting API: " + task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error getting autocomplete prediction API call: " + task.getException().getLocalizedMessage());
                return;
            }

            AutocompletePredictionBufferResponse predictions = task.getResult();

            if (predictions != null) {
                Log.i(TAG, "Query completed. Received " + predictions.getCount() + " predictions.");

                final Iterator<AutocompletePrediction> iterator = predictions.iterator();
                ArrayList<PlaceAutocomplete> resultList;

                // The list is sized to the prediction count, because each prediction becomes
                // exactly one entry.
                resultList = new ArrayList<>(predictions.getCount());
                while (iterator.hasNext()) {
                    final AutocompletePrediction prediction = iterator.next();
                    // Passing null to getFullText returns the text without styling spans.
                    resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
                            prediction.getFullText(null)));
                }

                // Release the buffer now that all data has been copied.
                predictions.release();

                // When a destination search finds nothing, the typed text becomes the only row,
                // with a null placeId. For example, "12 Harbor Rd" with zero predictions gives one
                // row "12 Harbor Rd" that selects a custom place.
                if ((resultList.size() == 0) &&
                        (placeType != null)) {
                    if (placeType.equals(TYPE_DESTINATION)) {
                        resultList.add(new PlaceAutocomplete(null, query));
                    }
                }

                // update adapter
                mAdapter.updateValues(resultList);
            } else {
                // No result buffer leads to updateValues(null), which only invalidates the
                // adapter's views.
                mAdapter.updateValues(null);
            }
        }
    };


    /**
     * Shows the recents header and list, then builds one label per recent place in mPlaces order
     * so a row position is also an index into mPlaces.
     */
    private void showRecentPlaces() {
        if (mRecentsView.getVisibility() != View.VISIBLE) {
            mRecentsView.setVisibility(View.VISIBLE);
        }

        if (lvPlaces.getVisibility() != View.VISIBLE) {
            lvPlaces.setVisibility(View.VISIBLE);
        }

        ArrayList<String> addresses = new ArrayList<>();

        for (RecentPlace place : mPlaces) {
            // Custom places have a null name, so their address is shown instead.
            addresses.add(place.getName() != null ? place.getName() : place.getAddress());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, addresses);

        lvPlaces.setAdapter(adapter);
        lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This works because the adapter above was built from mPlaces in the same order.
                returnToSetup(mPlaces.get(position));
            }
        });
    }

    /**
     * Replaces mPlaces with the stored recents; if none are stored, the cleared list stays empty
     * and nothing is shown.
     */
    private void getRecentPlaces() {
        mPlaces.clear();

        if (PlacesUtils.hasRecentPlaces(this)) {
            mPlaces = PlacesUtils.getRecentPlaces(this);
        }

        // The null check covers getRecentPlaces returning null.
        if (mPlaces != null && mPlaces.size() > 0) {
            showRecentPlaces();
        }
    }

    /**
     * Return user back to Ride Setup,
     * sending the place as JSON
     */
    private void returnToSetup(RecentPlace place) {
        // The place is serialized with Gson under the key EXTRA_PLACE, so the caller has to parse
        // it back into a RecentPlace.
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("EXTRA_PLACE", new Gson().toJson(place));

        resultIntent.putExtras(bundle);

        // The result must be set before finish so the caller receives RESULT_OK and the extra.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Creates Place with null latlng, saves it into Recents,
     * then returns it to Setup
     */
    private void createAndStoreCustomPlace(PlaceAutocomplete item) {
        // The description is the text typed by the user; the place gets no name and no
        // coordinates.
        String address = String.valueOf(item.description);
        RecentPlace thisPlace = new RecentPlace(null, address, null);
        storePlaceInRecents(thisPlace);
        returnToSetup(thisPlace);
    }

    private void storePlaceInRecents(RecentPlace place) {
        // Duplicates are detected with RecentPlace equality; when an equal place is already in the
        // list, nothing is added or saved.
        if (!mPlaces.contains(place)) {
            mPlaces.add(place);
            PlacesUtils.setRecentPlaces(this, mPlaces);
        }
    }

    /**
     * Empty override; pointer capture changes need no handling here.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Reports a Google API connection failure by logging the error code and showing it in a toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());

        Toast.makeText(this, "Could not connect to Google API Client: Error " +
                connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the int code from the intent to a place type: 1 gives TYPE_DESTINATION, and any other
     * value, such as -1, gives null.
     */
    private String getPlaceType(int placeTypeParam) {
        switch (placeTypeParam) {
            case 1:
                return TYPE_DESTINATION;
        }
        return null;
    }
}
