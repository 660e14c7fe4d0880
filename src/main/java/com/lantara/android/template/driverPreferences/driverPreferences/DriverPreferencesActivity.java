/*
 * Hosts the driver-preferences screen and turns a tap on a driver row into a confirm-then-delete
 * flow. The adapter reports the tapped driver through its Callback, and this class remembers that
 * user and shows a dialog. The dialog's positive button then hands the remembered user to the
 * fragment found in the layout, which sends the delete.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.lantara.android.sdk.model.User;
import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;

public class DriverPreferencesActivity extends BaseActivity implements DriverPreferencesAdapter.Callback {

    private User mSelectedUser;

    /**
     * Reads mSelectedUser when the button is pressed, not when the dialog was built, so it acts on
     * the most recently tapped driver. If the layout holds no DriverPreferencesFragment under that
     * id, nothing happens.
     */
    private DialogInterface.OnClickListener mDeleteDriverPreferenceDialogCallback = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dr_driver_preferences_fragment);
            if (fragment != null && fragment instanceof DriverPreferencesFragment) {
                DriverPreferencesFragment driverPreferencesFragment = (DriverPreferencesFragment) fragment;
                driverPreferencesFragment.doDeleteDriverPreference(mSelectedUser);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_preferences);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();
    }

    @Override
    public void onDriverClicked(User user) {
        mSelectedUser = user;

        // The dialog is skipped while the activity is finishing, but the tapped user is still
        // remembered.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.delete_driver_preference) + getString(R.string.symbol_question))
                    .setMessage(getString(R.string.delete_driver_preference_message))
                    .setPositiveButton(getString(R.string.delete), mDeleteDriverPreferenceDialogCallback)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
