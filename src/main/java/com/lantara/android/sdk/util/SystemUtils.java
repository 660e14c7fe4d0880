package com.lantara.android.sdk.util;

import android.content.pm.PackageManager;

public class SystemUtils {

    /**
     * The versionName of the given package, or "" when it can't be read.
     */
    public static String GetPackageVersion(PackageManager packageManager, String packageName) {
        try {
            String versionName = packageManager.getPackageInfo(packageName, 0).versionName;
            // versionName may be null. Returning "" instead spares callers a null check.
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
