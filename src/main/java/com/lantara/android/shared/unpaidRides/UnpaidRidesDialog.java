/*
 * Shows an alert dialog titled "Unpaid Rides" that lists unpaid-ride summaries. newInstance stores
 * the list as JSON in the fragment arguments, onCreate parses it back into the field, and
 * onCreateDialog hands that field to UnpaidRidesAdapter. Because the list lives in the arguments,
 * it can be rebuilt when the fragment is recreated. onCreate expects those arguments to be set, so
 * instances come from newInstance.
 */
package com.lantara.android.shared.unpaidRides;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lantara.android.shared.model.UnpaidRides;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UnpaidRidesDialog extends DialogFragment {
	private static final String EXTRA_UNPAIDRIDES = "extra_unpaidrides";

	/**
	 * Stays an empty list when the arguments carry no JSON string.
	 */
	private List<UnpaidRides> unpaidRidesList = new ArrayList<UnpaidRides>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String unpaidRidesString;
		Bundle args = getArguments();
		if ((unpaidRidesString = args.getString(EXTRA_UNPAIDRIDES)) != null) {
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// UnpaidRides objects.
			Type t = new TypeToken<ArrayList<UnpaidRides>>() {
			}.getType();
			unpaidRidesList = gson.fromJson(unpaidRidesString, t);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle("Unpaid Rides");
		// No click listener is attached, so the rows only display data.
		builder.setAdapter(new UnpaidRidesAdapter(getContext(), unpaidRidesList), null);

		return builder.create();
	}

	public static UnpaidRidesDialog newInstance(List<UnpaidRides> unpaidRidesList) {
		UnpaidRidesDialog dialog = new UnpaidRidesDialog();

		Bundle args = new Bundle();
		Gson gson = new Gson();
		args.putString(EXTRA_UNPAIDRIDES, gson.toJson(unpaidRidesList));
		dialog.setArguments(args);

		return dialog;
	}
}
