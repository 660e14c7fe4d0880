/*
 * Tells whether a package name matches this client's package and builds a browser intent for the
 * client portal sign-up page, with a redirect URL made from a caller-supplied format.
 */
package com.lantara.android.template.redcap;

import android.content.Intent;
import android.net.Uri;

import com.lantara.android.shared.util.PackageUtils;

public class RedCapUtils {
	private static final String PACKAGE_NAME = "com.lantara.clients.redcapbedriven";

	private static final String LOGIN_URL_BASE = "https://www.client-portal.example/newsignup/?redirect_url=";
	private static final String LOGIN_PATH = "/login";

	public static boolean isRedCap(String packageName) {
		return PackageUtils.isPackage(packageName, PACKAGE_NAME);
	}

	private static String getLoginURL(String redirectUrlFormat) {
		return LOGIN_URL_BASE + String.format(redirectUrlFormat, PACKAGE_NAME, PACKAGE_NAME + LOGIN_PATH);
	}

	/**
	 * The given redirect URL format is passed to getLoginURL, so it should contain the two %s
	 * slots.
	 */
	public static Intent getLoginIntent(String redirectUrlFormat) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(getLoginURL(redirectUrlFormat)));
	}
}
