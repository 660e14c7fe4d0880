/*
 * Lets the user type an account number and join that Corporate Account through a server request.
 * The button listener set up in onViewCreated checks the field, then doAddCorporateAccount shows a
 * progress dialog and queues the join request with the session access token. On success the dialog
 * is dismissed, a toast is shown and the host activity finishes; on failure the dialog is
 * dismissed and the error goes to ErrorHelper. Both callbacks do nothing when the fragment has no
 * activity by the time the response arrives.
 */
package com.lantara.android.template.corporateAccounts.addCorporateAccount;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.R;

/**
 * Fragment where the user can enter account number and tap "add" button to join a Corporate Account.
 */
public class AddCorporateAccountFragment extends Fragment {
    /**
     * Account number input layout.
     */
    private TextInputLayout mAccountNumberView;

    /**
     * Dialog of the most recent join request; each call to doAddCorporateAccount replaces it, and
     * the callbacks dismiss whichever dialog it holds when they run.
     */
    private ProgressDialog mProgress;

    public static AddCorporateAccountFragment newInstance() {
        return new AddCorporateAccountFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_corporate_account, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAccountNumberView = (TextInputLayout) view.findViewById(R.id.add_corporate_account_textinputlayout_accountnumber);
        Button button = (Button) view.findViewById(R.id.add_corporate_account_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A TextInputLayout may hold no EditText; then there is no text to read, so the
                // tap is ignored.
                if (mAccountNumberView.getEditText() == null) {
                    return;
                }

                // Clears the error shown by an earlier empty attempt before the field is checked
                // again.
                mAccountNumberView.setErrorEnabled(false);
                String accountNumber = mAccountNumberView.getEditText().getText().toString();
                // Only the empty string is rejected: an input of three spaces is not empty for
                // TextUtils.isEmpty and is sent as the account number.
                if (!TextUtils.isEmpty(accountNumber)) {
                    doAddCorporateAccount(accountNumber);
                } else {
                    mAccountNumberView.setError(getString(R.string.error_invalid_account_number));
                    mAccountNumberView.getEditText().requestFocus();
                }
            }
        });
    }

    private void doAddCorporateAccount(String accountNumber) {
        // The dialog, the request helpers and the access token all need the activity as context,
        // so nothing is done once the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        mProgress = DialogUtils.BuildProgressDialog(getActivity());
        mProgress.show();

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                RequestHelper.getInstance(getActivity())
                        .BuildJoinCorporateAccountRequest(
                                SessionUtils.getAccessToken(getActivity()),
                                accountNumber,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // The response body is not read; success alone closes the
                                        // screen, and when it was opened from
                                        // CorporateAccountsActivity that list resumes and its
                                        // fragment reloads, showing the new account.
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        mProgress.dismiss();
                                        Toast.makeText(getActivity(), getString(R.string.success_account_added), Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        mProgress.dismiss();
                                        ErrorHelper.handleError(getActivity(), error);
                                    }
                                }
                        )
        );
    }
}
