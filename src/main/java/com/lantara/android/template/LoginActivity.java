/*
 * Presents an email and password sign-in screen with a password-reset flow, and prefills the email
 * field from an email query parameter on the launching intent's URI. Submitting validates the
 * input, then queues a Volley login request tagged with the activity. On success the returned
 * session and user are stored locally, passed to analytics and crash reporting, and the activity
 * finishes with RESULT_OK. The forgot-password link opens a dialog that calls back into
 * onResetPassword, which queues a reset request. Both requests share one progress dialog field,
 * and onStop cancels every request tagged with this activity.
 */
package com.lantara.android.template;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.dialog.ResetPasswordDialog;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ResetPasswordDialog.Callback {
	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;	
	/**
	 * Reassigned on each doLogin and doResetPassword call, so it refers only to the most recent
	 * progress dialog.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Set up the login form.
		Button submitButton = (Button) findViewById(R.id.b_login_submit);
		submitButton.setOnClickListener(this);
		mEmailView = (EditText) findViewById(R.id.et_login_email);
		mPasswordView = (EditText) findViewById(R.id.et_login_password);
		TextView forgotPasswordBtn = (TextView) findViewById(R.id.tv_login_forgot_password);
		forgotPasswordBtn.setOnClickListener(this);
		
		// Try check for a deep link
		Intent i = getIntent();
		// The field is prefilled only when the launch URI carries a non-empty email parameter;
		// otherwise it keeps its layout default.
		if (i.getData() != null) {
			String email = getEmailFromDeepLink(i.getData());
			if (!TextUtils.isEmpty(email)) {
				mEmailView.setText(email);
			}
		}
		setToolbarBack();
	}
	
	/**
	 * Get any passed email query param
	 * @param data The URI data 
	 * @return The email address or NULL if not found
	 */
	private String getEmailFromDeepLink(Uri data) {
		return data.getQueryParameter("email");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.b_login_submit:
				verifyLogin();
				break;
			case R.id.tv_login_forgot_password:
				showResetPasswordDialog();
				break;
		}		
	}
	
	private void verifyLogin() {
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		// The email is checked before the password, so when both are wrong only the invalid-email
		// alert appears. Any password of length one or more passes, untrimmed, so a single space
		// counts.
		if (AccountUtils.isEmailValid(email)) {
			if (password.length() > 0) {
				doLogin(email, password);
			} else {
				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.invalid_password))
					.setMessage(getString(R.string.invalid_password_text))
					.setPositiveButton(android.R.string.ok, null).show();
			}
		}
		else {	
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.invalid_email))
				.setMessage(getString(R.string.invalid_email_text))
				.setPositiveButton(android.R.string.ok, null).show();
		}
	}
	
	private void doLogin(String email, String password) {
		// Show a loading indicator
		mProgressDialog = DialogUtils.BuildProgressDialog(this);
		mProgressDialog.show();
		
		// The push token, exactly as PushUtils returns it, is sent along with the credentials in
		// the login request.
		String token = PushUtils.getToken();

		// Tagging the request with this activity is what lets onStop cancel it through
		// cancelAll(this).
		VolleyHelper.getInstance(this).addToRequestQueue(
			RequestHelper.getInstance(this).BuildEmailLoginRequest(email, password, token, new Response.Listener<Session>() {
				@Override
				public void onResponse(Session session) {
					// Make sure we're not finishing
					if (!isFinishing()) {
						mProgressDialog.dismiss();
						// Get the session and user data and store locally
						SessionUtils.setAuthData(LoginActivity.this, session);
						User user = session.getUser();
						UserUtils.setUser(LoginActivity.this, user);
						AnalyticsHelper.Companion.getInstance().setUser(LoginActivity.this, user);
						setCrashReportingUser(user);
						// RESULT_OK tells a caller that started this screen for a result that the
						// session and user have already been stored.
						setResult(RESULT_OK);
						finish();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Make sure we're not finishing
					if (!isFinishing()) {
						mProgressDialog.dismiss();
						ErrorHelper.handleError(LoginActivity.this, error, null);
					}
				}
			}).setTag(this)
		);	
	}
	
	private void setCrashReportingUser(User user) {
		// Each field is reported only when non-empty, so a user with no first name still gets an
		// identifier and email set.
		if (!TextUtils.isEmpty(user.getId())) {
			Crashlytics.setUserIdentifier(user.getId());
		}
		if (!TextUtils.isEmpty(user.getEmail())) {
			Crashlytics.setUserEmail(user.getEmail());
		}
		if (!TextUtils.isEmpty(user.getFirstName())) {
			Crashlytics.setUserName(user.getFirstName());
		}
	}
	
	private void showResetPasswordDialog() {
		String email = mEmailView.getText().toString();
		ResetPasswordDialog resetPasswordDialog = ResetPasswordDialog.newInstance(email);
		// The dialog is seeded with whatever the email field currently holds, even an invalid
		// address. Its result returns through onResetPassword.
		resetPasswordDialog.show(getSupportFragmentManager(), "resetPassword");
	}

	@Override
	public void onResetPassword(String email) {
		// Validation happens here rather than in the dialog, so an invalid address shows a simple
		// dialog and sends no request.
		if (AccountUtils.isEmailValid(email)) {
			doResetPassword(email);
		} 
		else {
			DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_email), getString(R.string.invalid_email_text));
		}
	}

	private void doResetPassword(String email) {
		// Show a loading indicator
		mProgressDialog = DialogUtils.BuildProgressDialog(this);
		mProgressDialog.show();
		
		VolleyHelper.getInstance(this).addToRequestQueue(
				RequestHelper.getInstance(this).BuildForgotPasswordRequest(email, getString(R.string.url_redirect, getPackageName(), getPackageName())+"/login", new Response.Listener() {
					@Override
					public void onResponse(Object obj) {
						// Make sure we're not finishing
						if (!isFinishing()) {
							mProgressDialog.dismiss();		
							Toast.makeText(LoginActivity.this, getString(R.string.password_reset_email_message), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Make sure we're not finishing
						if (!isFinishing()) {
							mProgressDialog.dismiss();
							ErrorHelper.handleError(LoginActivity.this, error, null);
						}
					}
				}).setTag(this)
		);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancel the request
		if (VolleyHelper.getInstance(this).getRequestQueue()!=null) {
			// Both login and reset requests are cancelled, since each is tagged with this
			// activity. Stopping mid-login therefore stores no session, because the success
			// listener never runs.
			VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
			// A cancelled request calls neither listener, so its progress dialog is dismissed here
			if (mProgressDialog != null) mProgressDialog.dismiss();
		}
	}
	
}
