/*
 * Lets a signed-in user change the password. The save button validates the three fields, and valid
 * input is sent as a change-password request after the session is validated. The request is tagged
 * with this activity so onStop can cancel it. Success shows a toast and closes the screen, while
 * failure is passed to ErrorHelper and leaves the screen open. The progress dialog opened before
 * the session check is dismissed on both outcomes and when the screen stops.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;

public class ChangePasswordActivity extends BaseActivity {

    private EditText etCurrent;
    private EditText etNew;
    private EditText etConfirm;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        etCurrent = (EditText)findViewById(R.id.et_change_password_current);
        etNew = (EditText)findViewById(R.id.et_change_password_new);
        etConfirm = (EditText)findViewById(R.id.et_change_password_confirm);
        Button saveButton = (Button)findViewById(R.id.b_change_password_save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyValues();
            }
        });

        setToolbarBack();
    }

    private void verifyValues() {

        final String current = etCurrent.getText().toString();
        final String newPassword = etNew.getText().toString();
        String confirm = etConfirm.getText().toString();

        // Rejects a new password shorter than 6 characters or a confirmation that differs: "abc12"
        // fails on length, and "abc123" confirmed as "abc124" fails on match. The current password
        // is not checked here and is sent as typed, even when empty.
        if (newPassword.length() < 6 || !confirm.contentEquals(newPassword)) {

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.invalid_password))
                    .setMessage(getString(R.string.invalid_password_text))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return;
        }

        doChangePassword(current, newPassword);
    }

    private void doChangePassword(final String currentPassword, final String newPassword) {
        // Kept in a field so both listeners and onStop can dismiss it.
        mProgressDialog = DialogUtils.BuildProgressDialog(this, getString(R.string.changing_password));
        mProgressDialog.show();

        SessionUtils.validateSession(ChangePasswordActivity.this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {

                Response.Listener<User> listener = new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        // A response that arrives while the activity is finishing is ignored, so
                        // the dialog and toast are not touched.
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();

                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_changed),
                                Toast.LENGTH_SHORT).show();

                        // Closes the screen only on success; after a failure the typed fields stay
                        // for another try.
                        finish();
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(ChangePasswordActivity.this, error, null);
                    }
                };

                String token = SessionUtils.getAccessToken(ChangePasswordActivity.this);
                // The tag set on the request lets onStop cancel exactly this screen's requests
                // through cancelAll(this).
                VolleyHelper.getInstance(ChangePasswordActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(ChangePasswordActivity.this)
                                .BuildChangePasswordRequest(token, currentPassword, newPassword, listener, errorListener).setTag(ChangePasswordActivity.this));
            }
        });
    }

    @Override
    public void onStop () {
        super.onStop();
        // Cancelling in onStop means a change still pending when the screen leaves gets no
        // response handling, even if the server applies it, so the progress dialog is dismissed here.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }
}
