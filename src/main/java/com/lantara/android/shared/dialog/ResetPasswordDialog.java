/*
 * Asks for an e-mail address and hands it to the hosting activity through
 * Callback.onResetPassword. newInstance stores a starting address in the arguments. onCreateDialog
 * copies it into the field and focuses it, and onActivityCreated brings up the soft keyboard. OK
 * returns the field's text, and Cancel only dismisses.
 */
package com.lantara.android.shared.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lantara.android.shared.R;

/**
 * Dialog asking for the e-mail address to reset a password
 */
public class ResetPasswordDialog extends DialogFragment {
    private static final String EXTRA_EMAIL = "extra_email";

    public interface Callback {
        void onResetPassword(String email);
    }

    /**
     * Static, so every instance shares it, and it holds whichever host attached last.
     */
    private static Callback mCallback;
    private EditText etEmail;
    private String sEmail;

    public static ResetPasswordDialog newInstance(String email) {
        ResetPasswordDialog d = new ResetPasswordDialog();

        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL, email);
        d.setArguments(args);

        return d;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement Callback; otherwise attaching fails with a
            // ClassCastException.
            mCallback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        getDialog().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_reset_password, null);
        sEmail = getArguments().getString(EXTRA_EMAIL);
        etEmail = (EditText) dialogView.findViewById(R.id.et_reset_email_value);
        // The email argument must be non-null, since length() is called on it. An empty string
        // leaves the field blank.
        if(sEmail.length() > 0) {
            etEmail.append(sEmail);
        }
        etEmail.requestFocus();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_password)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The field's text is passed as typed, even when empty, and it
                                // also overwrites sEmail.
                                sEmail = etEmail.getText().toString();
                                mCallback.onResetPassword(sEmail);
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .setView(dialogView)
                .create();
    }
}
