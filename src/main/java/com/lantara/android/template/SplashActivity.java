/*
 * Entry screen offering signup and login. Each button launches its screen for a result and
 * forwards the create-ride flag when this screen received it. When either child returns RESULT_OK,
 * this screen passes RESULT_OK to its own caller and finishes, so a completed login or signup
 * closes both screens.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantara.android.template.redcap.RedCapUtils;

public class SplashActivity extends BaseActivity
        implements View.OnClickListener {



    private static final String TAG = "SplashActivity";

    private Button bSignup;
    private Button bLogin;

    /**
     * onActivityResult matches these request codes to recognize a returning signup or login
     * screen.
     */
    public static final int REQUEST_SIGNUP=1000;
    public static final int REQUEST_LOGIN=1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The scheduling message is shown only when the caller passed the create-ride flag as
        // true; a missing extra defaults to false.
        if (getIntent()!=null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
            TextView signupDescriptionView = (TextView) findViewById(R.id.splash_auth_schedule_message);
            if(signupDescriptionView != null) {
                signupDescriptionView.setVisibility(View.VISIBLE);
            }
        }

        bSignup = (Button) findViewById(R.id.b_splash_signup);
        bSignup.setOnClickListener(this);

        bLogin = (Button) findViewById(R.id.b_splash_login);
        bLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.b_splash_signup) {
            // For packages that RedCapUtils recognizes, signup opens an external login intent with
            // plain startActivity. No result comes back on that path, so this screen does not
            // finish from it.
            if (RedCapUtils.isRedCap(getPackageName())) {
                startActivity(RedCapUtils.getLoginIntent(getString(R.string.url_redirect)));
            } else {
                Intent intent = new Intent(this, SignupActivity.class);
                if (getIntent() != null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
                    intent.putExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, true);
                }
                startActivityForResult(intent, REQUEST_SIGNUP);
            }

        } else if (id == R.id.b_splash_login) {
            Intent intent = new Intent(this, LoginActivity.class);
            if (getIntent()!=null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
                intent.putExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, true);
            }
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result with any other request code, or with a code other than RESULT_OK, leaves this
        // screen open.
        if(requestCode==REQUEST_SIGNUP || requestCode==REQUEST_LOGIN) {
            if (resultCode==RESULT_OK) {

                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
