/*
 * Turns a Volley error into feedback for the user. The error is first parsed into a LantaraError.
 * Payment statuses and the other statuses in the first group go to the optional Callback, which
 * can claim them, and the outdated-version status opens a store dialog. After that, an auth
 * failure refreshes the session, and a timeout or lost connection with no parsed body shows a
 * toast. Every other case ends in an alert with the server's message, or a generic text naming the
 * app.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.shared.R;

public class ErrorHelper {
	public static void handleError(final Context context, VolleyError error) {
		handleError(context, error, null);
	}

	public static void handleError(final Context context, VolleyError error, Callback callback) {
		handleError(context, error, callback, null);
	}

	/**
	 * The shorter overloads pass a null callback and tag. The tag reaches the callback unchanged,
	 * so one callback can tell several callers apart.
	 */
	public static void handleError(final Context context, VolleyError error, Callback callback, String tag) {
		String errorMsg = null;
		LantaraError dasherError;
        
		if ((dasherError = ErrorUtils.getLantaraError(error)) != null) {
            switch (dasherError.getStatus()) {
                case CardUtils.CODE_GENERAL_PAYMENT_FAILURE:
                case CardUtils.CODE_CREATE_CHARGE_FAILED:
                case 2116:
                case CardUtils.CODE_CARD_EXPIRED:
                case CardUtils.CODE_CARD_FAILED:
                case CardUtils.CODE_OUTSTANDING_BALANCE:
                case CardUtils.CODE_NO_CARD:
                case CardUtils.CODE_BOOKING_HOLD_FAILED:
                case CardUtils.CODE_BOOKING_PREPAY_FAILED:
                case 4001:
                case 4002:
                case 4003:
                case 4007:
                    // When the callback returns true, it has handled the error and nothing more is
                    // shown. When it returns false, or there is no callback, the error falls
                    // through to the general handling with the server message.
                    if (callback != null && callback.onAppSpecificError(context, tag, dasherError)) {
                        return;
                    }
                    break;
                // app version no longer supported
                case 9001:
                    showOutDatedDialog(context);
                    return;
            }
            errorMsg = dasherError.getError();
        }
		String contextName = context.getString(R.string.app_name);

		// An auth failure refreshes the session unless its status is CODE_APIKEYWRONG; that status
		// goes on to the alert below.
		if (error instanceof AuthFailureError && (dasherError == null || dasherError.getStatus() != CardUtils.CODE_APIKEYWRONG)) {
			SessionUtils.invalidateAuthDataAndRefresh(context);
			return;
		} else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			// With a parsed body, the alert below shows the server message instead of the toast.
			if (dasherError == null) {
				Toast.makeText(context,
						context.getString(error instanceof TimeoutError ? R.string.error_timeout_message : R.string.no_network_connection),
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// An empty or missing server message falls back to the generic text, formatted with the
		// app name.
		if (android.text.TextUtils.isEmpty(errorMsg)) {
			errorMsg = context.getString(R.string.handle_error_text, contextName);
		}

		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.error))
				.setMessage(errorMsg)
				.setPositiveButton(android.R.string.ok, null)
				.show();

	}

	/**
	 * Returning true stops any further handling of the error.
	 */
	public interface Callback {
		boolean onAppSpecificError(Context ctx, String tag, LantaraError dasherError);
	}

	private static void showOutDatedDialog(final Context ctx) {
		new android.support.v7.app.AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.version_outdated))
				.setMessage(ctx.getString(R.string.version_outdated_text, ctx.getString(R.string.app_name)))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the url_market link for this package first; if no activity can
						// handle it, the url_play_store link is opened instead.
						try {
							ctx.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(ctx.getString(R.string.url_market, ctx.getPackageName()))));
						} catch (android.content.ActivityNotFoundException anfe) {
							ctx.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(ctx.getString(R.string.url_play_store, ctx.getPackageName()))));
						}
					}
				})
				.show();
	}
}
