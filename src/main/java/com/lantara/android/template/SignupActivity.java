/*
 * Collects email, password, first and last name and a phone number, checks them locally, and then
 * submits an email signup request through the shared Volley queue. onCreate binds the fields and
 * builds the terms line with a tappable link. The submit button leads to verifySignup, which shows
 * a dialog for the first failing check and otherwise calls doSignup. A successful response stores
 * the session and user, tags analytics and crash reports, and finishes with RESULT_OK. Country
 * selection swaps the phone formatting watcher and hint, and onStop cancels the pending request
 * and dismisses the progress dialog that doSignup's listeners also use.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A signup screen that offers signup via email/password.
 */
public class SignupActivity extends BaseActivity
    implements View.OnClickListener, LantaraCountryButton.Callback {

    public static final String TAG =
            LogUtils.makeLogTag(SignupActivity.class);


    private EditText mEmailView;

    private EditText mPasswordView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private LantaraPhoneNumberView mPhoneView;
    private CheckBox mPrivacyPolicyView;
    /**
     * A new dialog is created by each doSignup call, and both response listeners and onStop
     * dismiss whichever dialog this holds at that moment.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds the watcher last attached by onCountrySelected so that the next selection can remove
     * it; it stays null until the first selection.
     */
    private PhoneNumberFormattingTextWatcher mPhoneWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Set up the signup form.
        mEmailView = (EditText) findViewById(R.id.et_signup_email);

        mPasswordView = (EditText) findViewById(R.id.et_signup_password);
        mFirstNameView = (EditText) findViewById(R.id.et_signup_first_name);
        mLastNameView = (EditText) findViewById(R.id.et_signup_last_name);
        mPhoneView = (LantaraPhoneNumberView) findViewById(R.id.dr_signup_phone_number_view);
        // Sets the country button's starting country; verifySignup later reads the button's ISO
        // code to parse the typed number.
        mPhoneView.mCountryButton.setDefaultLocale();

        Button mSignInButton = (Button) findViewById(R.id.b_signup_submit);
        mSignInButton.setOnClickListener(this);

        mPrivacyPolicyView = (CheckBox) findViewById(R.id.dr_signup_checkbox_privacypolicy);
        TextView textPrivacyPolicy = (TextView) findViewById(R.id.dr_signup_textview_privacypolicy);
        // The span opens the terms page and turns off the usual link underline, while
        // super.updateDrawState keeps the other link styling.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                showTermsConditions();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        String privacyPolicyTerm = getString(R.string.privacy_policy);
        String plainText = getString(R.string.login_terms);
        String privacyPolicyTermText = String.format("%s %s",plainText, privacyPolicyTerm);
        SpannableString spannableString = new SpannableString(privacyPolicyTermText);
        // The link covers only the policy term inside the combined text. For a 20-character terms
        // string and a 14-character term, indexOf returns 21 and the span covers 21 to 35. If the
        // terms string itself contains the term, indexOf finds that earlier occurrence instead.
        int index = privacyPolicyTermText.indexOf(privacyPolicyTerm);
        spannableString.setSpan(clickableSpan, index, index+privacyPolicyTerm.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textPrivacyPolicy.setText(spannableString, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod routes taps on the span to its onClick; without it the text would
        // show but not respond.
        textPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());


        setToolbarBack();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.b_signup_submit) {
            verifySignup();
        }
    }

    private void showTermsConditions() {
        Uri webpage = Uri.parse(getString(R.string.url_terms));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The browser intent starts only when some activity can handle it, so a device with no
        // handler does nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager())!=null) {
            startActivity(intent);
        }
    }

    private void verifySignup() {
        String emailText = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String firstNameText = mFirstNameView.getText().toString();
        String lastNameText = mLastNameView.getText().toString();
        String phoneNumber = mPhoneView.getPhone();

        // The number is parsed only when text was entered. For empty input it stays null, and the
        // phone check below short-circuits on isEmpty before isPhoneValid would see the null.
        Phonenumber.PhoneNumber phoneNumberFull = null;
        if (phoneNumber.length() > 0) {
            phoneNumberFull = AccountUtils.createPhoneNumber(phoneNumber, mPhoneView.mCountryButton.getISO());
        }

        // Checks run in a fixed order and only the first failure produces a dialog, so correcting
        // one field can reveal the next error on the following tap. Each dialog is skipped while
        // the activity is finishing.
        if(!AccountUtils.isEmailValid(emailText)) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_email), getString(R.string.invalid_email_text));
            }
        } else if (password.length()<8) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_password), getString(R.string.invalid_password_text));
            }
        } else if (TextUtils.isEmpty(firstNameText)) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_first_name), getString(R.string.invalid_name_text));
            }
        } else if (TextUtils.isEmpty(lastNameText)) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_last_name), getString(R.string.invalid_name_text));
            }
        } else if (TextUtils.isEmpty(phoneNumber) || !AccountUtils.isPhoneValid(phoneNumberFull)) {
            if (!isFinishing()) {
                DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_phone_number), getString(R.string.invalid_phone_number_text));
            }
        } else {

            // The value submitted is the reformatted parsed number, not the raw text typed in the
            // field.
            phoneNumber = AccountUtils.formatPhoneNumber(phoneNumberFull);

            // The privacy-policy box is checked last, so its error appears only after every field
            // is valid.
            if(mPrivacyPolicyView.isChecked()) {
                doSignup(emailText, password, firstNameText, lastNameText, phoneNumber);
            } else {
                if (!isFinishing()) {
                    DialogUtils.ShowSimpleDialog(this, getString(R.string.privacy_policy_error), getString(R.string.invalid_privacy_policy_message));
                }
            }

        }
    }

    /**
     * The request is tagged with this activity so onStop can cancel it; the progress dialog stays
     * up until one of the listeners, or onStop's cancel, dismisses it.
     */
    private void doSignup(String email, String password, String firstName, String lastName, String phoneNumber) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        // The current push token from PushUtils is sent along with the signup fields.
        String pushToken = PushUtils.getToken();
        VolleyHelper.getInstance(this).addToRequestQueue(RequestHelper.getInstance(this).BuildEmailSignupRequest(email, password,
                firstName, lastName,  phoneNumber, pushToken,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session session) {
                        // Both listeners skip all work once the activity is finishing, so a late
                        // response neither touches the dialog nor stores auth data.
                        if (!isFinishing()) {
                            mProgressDialog.dismiss();
                            // Auth data is stored before the user record and the analytics and
                            // crash-reporting identities. The RESULT_OK set below is what
                            // SplashActivity's onActivityResult waits for before it finishes
                            // itself.
                            SessionUtils.setAuthData(SignupActivity.this, session);
                            User user = session.getUser();
                            UserUtils.setUser(SignupActivity.this, user);
                            AnalyticsHelper.Companion.getInstance().setUser(SignupActivity.this, user);
                            setCrashReportingUser(user);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing()) {
                            mProgressDialog.dismiss();
                            // On error the form fields are left as typed, so the user can correct
                            // them and submit again.
                            ErrorHelper.handleError(SignupActivity.this, error, null);
                        }
                    }
                }).setTag(this));

    }

    /**
     * Each identity field is sent to Crashlytics only when it is non-empty, so a missing id, email
     * or first name leaves that attribute unset rather than blank.
     */
    private void setCrashReportingUser(User user) {
        if(!TextUtils.isEmpty(user.getId())) {
            Crashlytics.setUserIdentifier(user.getId());
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            Crashlytics.setUserEmail(user.getEmail());
        }
        if(!TextUtils.isEmpty(user.getFirstName())) {
            Crashlytics.setUserName(user.getFirstName());
        }
    }

    @Override
    public void onPhoneNumberRetrieved(String phoneNumber) {
        // Puts a retrieved number straight into the phone field, where any attached formatting
        // watcher reformats it.
        mPhoneView.mEditText.setText(phoneNumber);
    }

    @Override
    public void onCountrySelected(String iso) {
        // The earlier country's watcher is removed, so only the selected country formats.
        mPhoneView.mEditText.removeTextChangedListener(mPhoneWatcher);
        // The country-aware watcher constructor exists only from Lollipop. Older versions fall
        // back to the no-argument watcher, which formats by the default locale's country instead
        // of the selected one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPhoneView.mEditText.addTextChangedListener(mPhoneWatcher = new PhoneNumberFormattingTextWatcher(iso));
        } else {
            //noinspection deprecation
            mPhoneView.mEditText.addTextChangedListener(mPhoneWatcher = new PhoneNumberFormattingTextWatcher());
        }
        // The hint shows the selected country's example number in its usual format. When the
        // library has no example number, or the ISO code is empty, the previous hint is kept.
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().getExampleNumber(iso);
        if (phoneNumber != null && phoneNumber.hasNationalNumber() && !TextUtils.isEmpty(iso)) {
            String formattedNumber = PhoneNumberUtil.getInstance().formatInOriginalFormat(phoneNumber, iso);
            mPhoneView.mEditText.setHint(formattedNumber);
        }
        // Setting the text to itself makes the watcher reformat the current contents for the new
        // country.
        if(!TextUtils.isEmpty(mPhoneView.mEditText.getText().toString())) {
            mPhoneView.mEditText.setText(mPhoneView.mEditText.getText().toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity, so a pending signup response is dropped
        // once the screen stops; no listener then runs, so the progress dialog is dismissed here.
        if (VolleyHelper.getInstance(this).getRequestQueue()!=null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }
}
