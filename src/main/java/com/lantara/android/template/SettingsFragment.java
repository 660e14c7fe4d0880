/*
 * Builds the account settings screen from a preference XML resource and wires each entry to an
 * action: opening other activities, a web link, a contact chooser, a share sheet, or the Home and
 * Work place pickers. When the activity is created, it loads the user's saved places from the
 * server and shows the Home and Work addresses as summaries. A place picked for Home or Work comes
 * back through onActivityResult and is merged into the loaded place list by label. The whole list
 * is then sent as a metadata update, whose reply refreshes the summaries. The loaded metadata in
 * mUserMetadata is the base each update builds on, so an update waits for a successful load,
 * holding the pick in mPendingLocation meanwhile.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.driverPreferences.driverPreferences.DriverPreferencesActivity;
import com.lantara.android.template.model.RecentPlace;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Request codes sent with the places picker. onActivityResult and getLabelForPlace map them
     * back to the Home or Work label, so the two values must stay distinct.
     */
    private static final int REQUEST_HOME = 0;
    private static final int REQUEST_WORK = 1;

    /**
     * Last metadata loaded by doGetUserMetadata. It is null until a load succeeds or after a null
     * reply, and getUpdatedUserMetadata builds each update's place list from it.
     */
    private UserMetadata mUserMetadata;
    /**
     * Shown while an update is in flight. It is kept in a field so the update's listeners and
     * onStop can dismiss it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept so setSavedLocations can put the saved Home and Work addresses in these summaries after
     * a load or an update.
     */
    private Preference mHomePreference;
    private Preference mWorkPreference;
    /** A place picked before the saved places loaded; it is saved once they have. */
    private Location mPendingLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because every findPreference call below looks up entries declared in
        // this XML.
        addPreferencesFromResource(R.xml.pref_settings);

        Resources resources = getResources();
        // The about entry's title is a format string that is filled with the app name.
        findPreference(resources.getString(R.string.dr_pref_about_key)).setTitle(
            resources.getString(R.string.dr_pref_about_client, resources.getString(R.string.app_name)));

        //Start ChangePasswordActivity upon clicking "Change Password" preference
        Preference changePasswordPreference = findPreference(resources.getString(R.string.dr_pref_change_password_key));
        final Intent changePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        changePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(getActivity()!=null)AnalyticsHelper.Companion.getInstance().track(getActivity(),getString(R.string.analytics_event_change_password_button_clicked));
                startActivity(changePasswordIntent);
                return true;
            }
        });

        // One picker intent is shared by Home and Work, and only the request code differs.
        // EXTRA_SHOW_LOCATIONS is passed as false to PlacesActivity.
        final Intent placesIntent = new Intent(getActivity(), PlacesActivity.class);
        placesIntent.putExtra(PlacesActivity.EXTRA_SHOW_LOCATIONS, false);
        mHomePreference = findPreference(resources.getString(R.string.dr_pref_home_key));
        mHomePreference.setIcon(R.drawable.ic_home_24dp);
        mHomePreference.setTitle(resources.getString(R.string.home));
        mHomePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(getActivity()!=null)AnalyticsHelper.Companion.getInstance().track(getActivity(),getString(R.string.analytics_event_home_location_button_clicked));
                // REQUEST_HOME travels with the pick, so onActivityResult labels the returned
                // place as Home.
                getActivity().startActivityForResult(placesIntent, REQUEST_HOME);
                return true;
            }
        });

        mWorkPreference = findPreference(resources.getString(R.string.dr_pref_work_key));
        mWorkPreference.setIcon(R.drawable.ic_work_24dp);
        mWorkPreference.setTitle(resources.getString(R.string.work));
        mWorkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(getActivity()!=null)AnalyticsHelper.Companion.getInstance().track(getActivity(),getString(R.string.analytics_event_work_location_button_clicked));
                // Same picker as Home. REQUEST_WORK makes the returned place carry the Work label.
                getActivity().startActivityForResult(placesIntent, REQUEST_WORK);
                return true;
            }
        });

        Preference driverPreferencesPreference = findPreference(getString(R.string.dr_pref_driver_key));
        driverPreferencesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(getActivity()!=null)AnalyticsHelper.Companion.getInstance().track(getActivity(),getString(R.string.analytics_event_driver_preferences_button_clicked));
                startActivity(new Intent(getActivity(), DriverPreferencesActivity.class));
                return true;
            }
        });

        //Launch a website as provided in AppConfig upon user clicking "How it Works" preference
        String howItWorksUrl = null;
        String emailAddress = null;
        String phoneNumber = null;
        // Without a config, all three values stay null and the defaults below apply. The phone has
        // no default, so the contact entry then offers email only.
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        if (appConfig != null) {
            howItWorksUrl = appConfig.getHowItWorks();
            emailAddress = appConfig.getEmail();
            phoneNumber= appConfig.getPhone();
        }

        //if "How it Works" URL is blank from AppConfig,
        //use link one from strings.xml as default
        if (TextUtils.isEmpty(howItWorksUrl)) {
            howItWorksUrl = getString(R.string.url_link_one);
        }

        //if email is blank from AppConfig,
        //use link two from strings.xml as default
        if (TextUtils.isEmpty(emailAddress)) {
            emailAddress = resources.getString(R.string.url_link_two);
        }

        final Preference linkOnePreference = findPreference(resources.getString(R.string.dr_pref_link_one_key));
        // Built once when the screen is created, from the URL chosen above.
        final Intent linkOneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(howItWorksUrl));
        linkOnePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() == null) {
                    return true;
                }
                AnalyticsHelper.Companion.getInstance().track(getActivity(),getString(R.string.analytics_event_how_it_works_button_clicked));
                // Started only when some app can handle the URL, since startActivity with no
                // handler throws ActivityNotFoundException.
                if (linkOneIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(linkOneIntent);
                }
                return true;
            }
        });

        final Preference linkTwoPreference = findPreference(resources.getString(R.string.dr_pref_link_two_key));
        final Intent emailIntent = getEmailIntent(emailAddress, resources.getString(R.string.app_name));
        // Null when no phone number is configured, which makes canHandlePhoneIntent false below.
        final Intent phoneIntent = !TextUtils.isEmpty(phoneNumber) ? getPhoneIntent(phoneNumber) : null;
        linkTwoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() == null) {
                    return true;
                }
                AnalyticsHelper.Companion.getInstance().track(getActivity(),getString(R.string.analytics_event_contact_button_clicked));
                // Each intent is offered only if an installed app resolves it. When neither
                // resolves, the click does nothing beyond the analytics event.
                boolean canHandlePhoneIntent = phoneIntent != null && phoneIntent.resolveActivity(getActivity().getPackageManager()) != null;
                boolean canHandleEmailIntent = emailIntent.resolveActivity(getActivity().getPackageManager()) != null;

                if (canHandlePhoneIntent && canHandleEmailIntent) {
                    // The adapter order sets the chooser indexes: Email is 0 and Phone is 1,
                    // matching the checks in onClick below.
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                    arrayAdapter.add(getString(R.string.email));
                    arrayAdapter.add(getString(R.string.phone));

                    new AlertDialog.Builder(getActivity())
                            .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int selected) {
                                    if (selected == 0) {
                                        startActivity(emailIntent);
                                    } else if (selected == 1) {
                                        startActivity(phoneIntent);
                                    }
                                }
                            })
                            .show();
                } else if (canHandlePhoneIntent) {
                    startActivity(phoneIntent);
                } else if (canHandleEmailIntent) {
                    startActivity(emailIntent);
                }
                return true;
            }
        });

        final Preference buildVersionPreference = findPreference(resources.getString(R.string.dr_pref_build_version_key));
        // The summary is replaced only when the version name is not empty; otherwise the summary
        // from the XML stays.
        String versionName = SystemUtils.GetPackageVersion(getActivity().getPackageManager(), getActivity().getPackageName());
        if(versionName.length() > 0){
            buildVersionPreference.setSummary(versionName);
        }

        final Preference sharePreference = findPreference(resources.getString(R.string.dr_pref_share_key));
        sharePreference.setTitle(getString(R.string.share));
        sharePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() == null) {
                    return true;
                }
                // A plain-text share whose body holds the store link built from this package name.
                // The share sheet opens only when some app accepts the intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title, getString(R.string.app_name)));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message, getString(R.string.app_name), getString(R.string.url_play_store, getActivity().getPackageName())));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }
        });

        //Open the branding website upon clicking the "Powered by" preference, unless branding is hidden
        Preference lantaraPreference = findPreference(resources.getString(R.string.dr_pref_lantara_key));
        // With hide_branding set, the entry is removed from the screen, so no click handler is
        // needed for it.
        if (getResources().getBoolean(R.bool.hide_branding)) {
            getPreferenceScreen().removePreference(lantaraPreference);
        } else {
            final Intent poweredByIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.url_lantara)));
            lantaraPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(poweredByIntent);
                    return true;
                }
            });
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call. For the
     * number 12345, the data is tel:12345.
     */
    private Intent getPhoneIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phoneNumber));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the saved places here, once the activity exists, since doGetUserMetadata returns
        // at once while getActivity is null.
        doGetUserMetadata();
    }

    private Intent getEmailIntent(String address, String name) {
        // ACTION_SENDTO with a mailto: URI limits handlers to email apps. The address goes in
        // EXTRA_EMAIL, and the subject is the given name plus " Android", so X becomes "X
        // Android".
        return new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, new String[]{address})
            .putExtra(Intent.EXTRA_SUBJECT, name + " Android");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or any other result that is not OK, changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_HOME:
            case REQUEST_WORK:
                // The picker returns the chosen place as JSON in EXTRA_PLACE, which Gson maps to a
                // RecentPlace below.
                String placeObjectString = data.getStringExtra("EXTRA_PLACE");

                if (placeObjectString == null) {
                    return;
                }

                Gson gson = new Gson();
                RecentPlace recentPlace = gson.fromJson(placeObjectString, RecentPlace.class);
                // The label comes from the request code, so a Home pick yields a Location labelled
                // with the home string.
                Location savedLocation = convertPlaceToLocation(recentPlace, getLabelForPlace(requestCode));

                // Until the saved places are loaded, an update would replace them all with this one,
                // so they are loaded (again, if that failed) and the update follows.
                if (mUserMetadata == null) {
                    // Only the latest pick is held; a second pick made before the load finishes
                    // replaces the first.
                    mPendingLocation = savedLocation;
                    doGetUserMetadata();
                    break;
                }

                final UserMetadata.UserMetadataUpdateParams params = getUpdatedUserMetadata(savedLocation);

                // The Handler is created on the main thread. The update, with its progress dialog,
                // therefore runs on that thread's next pass, after onActivityResult has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        doUpdateUserMetadata(params);
                    }
                });

                break;
        }
    }

    /**
     * Builds the full list to send: the stored places, minus the first one whose label matches the
     * new place's label ignoring case, plus the new place at the end. For example, stored [Home A,
     * Work B] with a new Home C gives [Work B, Home C].
     */
    private UserMetadata.UserMetadataUpdateParams getUpdatedUserMetadata(Location location) {
        List<Location> locations;

        // Metadata without locations means none are stored, so the update carries only the new
        // place.
        if (mUserMetadata == null || mUserMetadata.getLocations() == null) {
            locations = new ArrayList<>();
        } else {
            locations = mUserMetadata.getLocations();

            String label = location.getLabel().toLowerCase();
            // replace an existing location whose label differs only in capitalization
            for (Location eachLoc : locations) {
                if (label.contentEquals(eachLoc.getLabel().toLowerCase())) {
                    // Removing inside the for-each loop works only because of the break right
                    // after it. Continuing the loop after a removal would throw
                    // ConcurrentModificationException.
                    locations.remove(eachLoc);
                    break;
                }
            }
        }

        // The new place is appended last, whatever it replaced.
        locations.add(location);

        UserMetadata.UserMetadataUpdateParams updateParams = new UserMetadata.UserMetadataUpdateParams();
        updateParams.locations = locations;

        return updateParams;
    }

    /**
     * Copies the address and coordinates from the picked place. The label is supplied by the
     * caller rather than taken from the place.
     */
    private Location convertPlaceToLocation(RecentPlace recentPlace, String label) {
        Location location = new Location();
        location.setAddress(recentPlace.getAddress());
        location.setCoordinate(LocationUtils.convertLatLngToList(recentPlace.getLatLng()));
        location.setLabel(label);

        return location;
    }

    /**
     * Only REQUEST_HOME and REQUEST_WORK reach here from onActivityResult; any other code maps to
     * the other label.
     */
    private String getLabelForPlace(int requestCode) {
        switch (requestCode) {
            case REQUEST_HOME:
                return getString(R.string.home);
            case REQUEST_WORK:
                return getString(R.string.work);
            default:
                return getString(R.string.other);
        }
    }

    /**
     * Shows the progress dialog and validates the session, which is also given the dialog. It then
     * queues the update request tagged with the fragment, so onStop can cancel it.
     */
    private void doUpdateUserMetadata(final UserMetadata.UserMetadataUpdateParams params) {
        if(getActivity()==null) return;
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        SessionUtils.validateSession(getActivity(), mProgressDialog,
            new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    // Each callback checks getActivity again, because it may run after the
                    // fragment has been detached.
                    if(getActivity()==null) return;
                    Response.Listener<UserMetadata> responseListener = new Response.Listener<UserMetadata>() {
                        @Override
                        public void onResponse(UserMetadata userMetadata) {
                            if(getActivity()==null) return;
                            mProgressDialog.dismiss();

                            // The server's reply, not the params that were sent, drives the Home
                            // and Work summaries.
                            setSavedLocations(userMetadata);
                        }
                    };
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity()==null) return;
                            mProgressDialog.dismiss();
                            // On failure, the dialog is dismissed and the error is handed to
                            // ErrorHelper; the pick is not retried.
                            ErrorHelper.handleError(getActivity(), error);
                        }
                    };
                    String accessToken = SessionUtils.getAccessToken(getActivity());
                    VolleyHelper volleyHelper = VolleyHelper.getInstance(getActivity());
                    RequestHelper requestHelper = RequestHelper.getInstance(getActivity());
                    volleyHelper.addToRequestQueue(
                        requestHelper.BuildUpdateUserMetadataRequest(accessToken,
                            params, responseListener, errorListener)
                            .setTag(SettingsFragment.this));
                }
            }
        );
    }

    /**
     * Validates the session, then fetches the user's metadata. A successful reply fills the
     * summaries and sends any pick held in mPendingLocation.
     */
    private void doGetUserMetadata() {
        if(getActivity()==null) return;
        SessionUtils.validateSession(getActivity(),
            new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if(getActivity()==null) return;
                    Response.Listener<UserMetadata> responseListener = new Response.Listener<UserMetadata>() {
                        @Override
                        public void onResponse(UserMetadata userMetadata) {
                            // The field is set before the activity check, so a result that arrives
                            // while detached is still kept for the next update. A null answer also
                            // clears it, so the next update loads the places again first.
                            mUserMetadata = userMetadata;

                            if(getActivity()==null||userMetadata==null) return;
                            setSavedLocations(userMetadata);
                            if (mPendingLocation != null) {
                                // The update is built from the list just loaded, so the held pick
                                // merges into the stored places instead of replacing them.
                                doUpdateUserMetadata(getUpdatedUserMetadata(mPendingLocation));
                                // Cleared once the update has started, so a later load does not
                                // send the same pick again.
                                mPendingLocation = null;
                            }
                        }
                    };
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity()==null) return;

                            // A failed load leaves mUserMetadata as it was. If it is still null,
                            // the next pick triggers another load first.
                            ErrorHelper.handleError(getActivity(), error);
                        }
                    };
                    String accessToken = SessionUtils.getAccessToken(getActivity());
                    VolleyHelper volleyHelper = VolleyHelper.getInstance(getActivity());
                    RequestHelper requestHelper = RequestHelper.getInstance(getActivity());
                    volleyHelper.addToRequestQueue(
                        requestHelper.BuildGetUserMetadataRequest(accessToken, responseListener, errorListener)
                            .setTag(this));
                }
            }
        );
    }

    /**
     * Labels are compared, ignoring case, with the localized home and work strings, and other
     * labels are skipped. If several entries match, the last one's address wins. Summaries are not
     * cleared when no entry matches.
     */
    private void setSavedLocations(UserMetadata userMetadata) {
        if (userMetadata.getLocations() != null) {
            for (Location location : userMetadata.getLocations()) {
                String locationLabel = location.getLabel().toLowerCase();
                if (locationLabel.contentEquals(getString(R.string.home).toLowerCase())) {
                    mHomePreference.setSummary(location.getAddress());
                } else if (locationLabel.contentEquals(getString(R.string.work).toLowerCase())) {
                    mWorkPreference.setSummary(location.getAddress());
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The update is tagged with this fragment, so cancelAll(this) drops it if pending after
        // stop. Its listeners then never run against a detached fragment, so its progress dialog
        // is dismissed here.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }
}
