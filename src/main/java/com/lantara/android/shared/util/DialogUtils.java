/*
 * Builds and shows common dialogs: profile and price fragments shown through a FragmentManager
 * under fixed tags, a progress dialog, plain OK alerts and a number picker. Every method but
 * BuildProgressDialog shows its dialog at once; BuildProgressDialog returns the dialog unshown,
 * for the caller to show and dismiss.
 */
package com.lantara.android.shared.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.TextView;

import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.R;
import com.lantara.android.shared.dialog.NumberPickerDialog;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.dialog.ProfileDialog;

public class DialogUtils {
	public static void ShowProfileDialog(User user, boolean isDriver, FragmentManager fm) {
		// The fixed tag lets the fragment be found again in fm.
		ProfileDialog.newInstance(user, isDriver).show(fm, "profileDialog");
	}

	public static void ShowPriceDialog(String title, String name, int amount, String currency, boolean isTitleEditable, String callbackTag, FragmentManager fm) {
		PriceDialog.newInstance(title, name, amount, currency, isTitleEditable, callbackTag).show(fm, "priceDialog");
	}

	public static ProgressDialog BuildProgressDialog(Context ctx) {
		return BuildProgressDialog(ctx, ctx.getString(R.string.loading));
	}

	/**
	 * Appends the ellipsis string to the message, and indeterminate mode shows a spinner with no
	 * progress value.
	 */
	public static ProgressDialog BuildProgressDialog(Context ctx, String msg) {
		ProgressDialog pd = new ProgressDialog(ctx);

		pd.setMessage(msg.concat(ctx.getString(R.string.symbol_ellipse)));
		pd.setIndeterminate(true);

		return pd;
	}

	public static void ShowSimpleDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The message view is looked up after show(), once the dialog's views exist. The null check
	 * covers a layout without that id, and phone numbers in the text become tappable links.
	 */
	public static void ShowSimpleLinkedDialog(Context context, String title, String message) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();

		TextView textView = ((TextView) dialog.findViewById(android.R.id.message));
		if (textView != null) {
			Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
		}
	}

	public static void showNumberPickerDialog(Context context, String title, int minValue, int maxValue, NumberPickerDialog.Callback callback) {
		NumberPickerDialog.newInstance(context, title, minValue, maxValue, callback).show();
	}
}
