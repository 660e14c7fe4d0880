/*
 * Wraps the Branch deep-link SDK. initialize creates the auto instance, startSession opens a
 * session with the data of the activity's current intent, and setIntent replaces that intent so a
 * later startSession sees new link data. Both activity methods do nothing when isEnabled returns
 * false.
 */
package com.lantara.android.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lantara.android.shared.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class DeepLinkUtils {

	public static void initialize(Context ctx) {
		Branch.getAutoInstance(ctx);
	}

	public static void startSession(Activity activity) {
		if (!isEnabled(activity)) {
			return;
		}

		Branch branch = Branch.getInstance();
		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error != null) {
					Log.i("MyApp", error.getMessage());
				}
			}
		}, activity.getIntent().getData(), activity);
	}

	public static void setIntent(Activity activity, Intent intent) {
		if (!isEnabled(activity)) {
			return;
		}
		activity.setIntent(intent);
	}

	/**
	 * Disabled when the package name counts as dev, or when the branch_enabled resource is false.
	 */
	private static boolean isEnabled(Context ctx) {
		return !PackageUtils.isDev(ctx.getPackageName()) && ctx.getResources().getBoolean(R.bool.branch_enabled);
	}
}
