/*
 * Hosts the settings screen. It inflates the settings layout and installs that layout's toolbar as
 * the support action bar. The toolbar's up arrow closes the activity, and activity results are
 * passed on to the settings fragment.
 */
package com.lantara.android.template;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class SettingsActivityNew extends AppCompatActivity {
    private Toolbar mActionBarToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_new);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every call to setContentView then installs the toolbar from the new layout, before
        // onPostCreate reads it.
        getActionBarToolbar();
    }

    protected Toolbar getActionBarToolbar() {
        // The toolbar is looked up and installed once and then cached. If the layout has no such
        // view, null is returned and the lookup is tried again on the next call.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.tb_lantara);
            if (mActionBarToolbar == null) {
                return null;
            }
            try {
                setSupportActionBar(mActionBarToolbar);
            } catch (Throwable e) {
                // Failures while setting the support action bar are ignored
            }
        }
        return mActionBarToolbar;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = getActionBarToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The navigation arrow finishes this activity instead of navigating to a parent screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each result the activity receives is forwarded to the settings fragment when that
        // fragment is present in the layout.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
