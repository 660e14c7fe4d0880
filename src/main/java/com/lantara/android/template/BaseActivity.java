/*
 * Common base activity that redirects signed-in users away from the entry screens and sets up a
 * shared toolbar. On create, it sends any splash, login or signup screen to MainActivity when a
 * session exists. Every setContentView call also looks up and installs the tb_lantara toolbar.
 * setToolbarBack then relies on that cached toolbar to add a back action that finishes the
 * activity.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lantara.android.shared.util.SessionUtils;

/**
 * Common base for all activities in this application.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar mActionBarToolbar;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validateUser();
    }

    public void validateUser() {
        if (SessionUtils.hasActiveAccount(this)) {
            // Only these entry screens redirect; every other activity stays open even when an
            // account is active.
            if (this instanceof SplashActivity || this instanceof LoginActivity || this instanceof SignupActivity) {
                Intent mainActivity = new Intent(this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK replaces the whole back stack, so Back cannot
                // return to the login screens.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActivity);

                finish();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar can be found only after the layout is inflated, which is why the lookup
        // happens here.
        getActionBarToolbar();
    }

    protected Toolbar getActionBarToolbar() {
        // The toolbar is cached after the first successful lookup; a layout without tb_lantara
        // leaves it null, and the lookup is tried again on the next call.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.tb_lantara);
            if (mActionBarToolbar != null) {
                try {
                    // Any failure while installing the action bar is swallowed, and the toolbar is
                    // still returned.
                    setSupportActionBar(mActionBarToolbar);
                } catch (Throwable t) {
                    // ignored
                }
            }
        }

        return mActionBarToolbar;
    }

    protected void setToolbarBack() {
        Toolbar toolbar = getActionBarToolbar();

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This throws if the layout has no tb_lantara toolbar, because the toolbar would be null
        // here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation simply finishes this activity instead of starting a parent
                // activity.
                finish();
            }
        });
    }

    /**
     * Returns the name of the activity.
     *
     * @return activity name.
     */
    String getActivityName() {
        return TAG;
    }

    private static final String TAG = "Template Activity";
}
