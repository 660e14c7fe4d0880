/*
 * A switch controls a pair of inputs for an airline and a flight number. Turning the switch on
 * shows the inputs and loads airlines into an autocomplete, either from a SharedPreferences copy
 * less than three days old or from a Volley request whose result is then cached. Picking a
 * dropdown row stores that airline's IATA code in selectedAirline, and any later edit of the
 * airline text clears it, so only a value picked from the list counts. Validation runs only while
 * the switch is on and needs both a picked airline and a non-empty flight number.
 * getStringsForField returns the two values as an array.
 */
package com.lantara.android.template.fields;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Airline;
import com.lantara.android.sdk.model.InputField;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AirportCheckbox extends BaseField implements IField {

    private Context mContext;
    private AutoCompleteTextView airlinesView;
    private TextInputEditText etFlightNumberValue;
    private Switch airportToggle;
    private ArrayAdapter adapter;
    private TextInputLayout airlineLabel, flightNumberLabel;

    /**
     * Preference keys for the cached airline JSON and for the time, in milliseconds, when it was
     * written.
     */
    private static final String KEY_AIRLINES = "mAirlines";
    private static final String KEY_AIRLINES_TIMESTAMP = "airlines_timestamp";

    /**
     * IATA code of the airline picked from the dropdown; null when nothing was picked or the text
     * has changed since.
     */
    private String selectedAirline;
    /**
     * Null means there is no usable cache yet, so switching on fetches from the network instead of
     * building the adapter.
     */
    private List<Airline> mAirlines;
    private LinearLayout llValuesContainer;

    public AirportCheckbox(InputField field) {
        super(field);
    }

    @Override
    public View buildView(Context context) {
        mContext = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.template_airportcheckboxfield, null, false);
        // mContext must already be set at this point, because getCachedAirlines reads preferences
        // through it.
        mAirlines = getCachedAirlines();

        airlineLabel = (TextInputLayout) layout.findViewById(R.id.airportcheckboxfield_til_airline_label);
        airlinesView = (AutoCompleteTextView) layout.findViewById(R.id.et_airportcheckboxfield_airline_value);
        airlinesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position refers to the filtered list shown in the dropdown
                Airline airline = (Airline) adapterView.getItemAtPosition(position);
                // This setText fires the TextWatcher below, which nulls selectedAirline, so the
                // code has to be assigned after this call, not before it.
                airlinesView.setText(String.format("%s: %s", airline.getIata(), airline.getName()));
                selectedAirline = airline.getIata();
            }
        });
        airlinesView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                airlineLabel.setError(null);
                // Any text change drops the selection, including typing, pasting, and the loading
                // text and clearing done in getAirlines.
                selectedAirline = null;
            }
        });

        flightNumberLabel = (TextInputLayout) layout.findViewById(R.id.airportcheckboxfield_til_flightnumber_label);
        etFlightNumberValue = (TextInputEditText) layout.findViewById(R.id.airportcheckboxfield_tiet_flightnumber_value);

        etFlightNumberValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                flightNumberLabel.setError(null);
            }
        });

        airportToggle = (Switch) layout.findViewById(R.id.cb_airportcheckboxfield_value);

        llValuesContainer = (LinearLayout) layout.findViewById(R.id.ll_airportcheckboxfield_values_container);

        airportToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Each time the switch turns on, a fresh adapter is built from mAirlines, or the
                // list is fetched first when nothing is loaded.
                if (checked) {
                    if (mAirlines == null) {
                        getAirlines();
                    } else {
                        setAutocompleteAdapter(mAirlines);
                    }
                    llValuesContainer.setVisibility(View.VISIBLE);
                    airlinesView.requestFocus();
                } else {
                    // Switching off drops the picked airline but leaves the typed text and flight
                    // number in the hidden inputs.
                    selectedAirline = null;
                    llValuesContainer.setVisibility(View.GONE);
                }
            }
        });

        return layout;
    }

    private List<Airline> getCachedAirlines() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        long lastUpdate = sp.getLong(KEY_AIRLINES_TIMESTAMP, 0);
        // With no stored timestamp, the default of 0 makes the age huge, so a first run returns
        // null. For example, data written four days ago is 345,600,000 ms old, which is above the
        // 259,200,000 ms limit, so it is ignored.
        if (System.currentTimeMillis()-lastUpdate > TimeUnit.DAYS.toMillis(3)) {
            // if data is older then 3 days
            return null;
        } else {
            String airlinesJson = sp.getString(KEY_AIRLINES, null);
            // The type token makes Gson deserialize the elements as Airline objects rather than
            // generic maps.
            Type collectionType = new TypeToken<Collection<Airline>>(){}.getType();
            return new Gson().fromJson(airlinesJson, collectionType);
        }
    }

    private void getAirlines () {
        // The field stays disabled and shows the loading text until one of the callbacks runs;
        // both callbacks re-enable it and empty it.
        airlinesView.setText(mContext.getString(R.string.loading));
        airlinesView.setEnabled(false);

        RequestHelper requestHelper = RequestHelper.getInstance(mContext);
        VolleyHelper volleyHelper = VolleyHelper.getInstance(mContext);
        volleyHelper.addToRequestQueue(
                requestHelper.BuildGetAirlinesRequest(SessionUtils.getAccessToken(mContext),
                new Response.Listener<List<Airline>>() {
                    @Override
                    public void onResponse(List<Airline> airlines) {
                        // Stored so that later switch-ons reuse this list without another request.
                        mAirlines = airlines;
                        airlinesView.setText(null);
                        airlinesView.setEnabled(true);
                        // Saves the list with the current time, which restarts the three-day cache
                        // window.
                        cacheAirlines(airlines);
                        setAutocompleteAdapter(airlines);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        airlinesView.setText(null);
                        airlinesView.setEnabled(true);
                        // After a failure mAirlines stays null, so the next switch-on tries the
                        // request again.
                        ErrorHelper.handleError(mContext, error);
                    }
                })
        );
    }

    private void setAutocompleteAdapter (List<Airline> airlines) {
        adapter = new AirlinesAdapter(mContext, android.R.layout.simple_list_item_1, airlines);
        airlinesView.setAdapter(adapter);
    }

    private void cacheAirlines (List<Airline> airlines) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();

        String airlinesJson = new Gson().toJson(airlines);
        editor.putString(KEY_AIRLINES, airlinesJson);
        editor.putLong(KEY_AIRLINES_TIMESTAMP, System.currentTimeMillis());
        editor.apply();
    }

    public String[] getStringsForField() {
        // isValid may set error messages on the labels; an invalid field returns null rather than
        // a partial array.
        if (this.isValid()) {
            return getValue();
        }
        return null;
    }

    protected String[] getValue() {
        // The order is fixed: index 0 is the airline's IATA code and index 1 is the raw flight
        // number text.
        return new String[]{
                getAirlineValue(),
                getFlightNumberValue()};
    }

    protected String getAirlineValue() {
        return selectedAirline;
    }

    protected String getFlightNumberValue () {
        return etFlightNumberValue.getText().toString();
    }

    @Override
    public boolean isValid() {
        // A required field whose switch is off still passes, because isCompleted checks the inputs
        // only while the switch is on.
        if (inputField.isRequired() || airportToggle.isChecked()) {
            return isCompleted(true);
        }
        return true;
    }

    @Override
    public boolean isCompleted(boolean showError) {
        boolean valid = true;

        // Both checks run even when the first one fails, so both labels can show an error at the
        // same time.
        if (airportToggle.isChecked()) {
            if (selectedAirline == null) {
                if (showError) {
                    airlineLabel.setError(mContext.getString(R.string.error_field_required));
                }
                valid = false;
            }

            if (TextUtils.isEmpty(etFlightNumberValue.getText().toString())) {
                if (showError) {
                    flightNumberLabel.setError(mContext.getString(R.string.error_field_required));
                }
                valid = false;
            }
        }

        return valid;
    }

    public void setChecked(boolean checked) {
        // When this changes the state, the change listener runs, so checking the switch from code
        // also shows the inputs and loads airlines.
        airportToggle.setChecked(checked);
    }
}
