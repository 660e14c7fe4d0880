package com.lantara.android.shared.util;

/**
 * Tells builds apart by package name; a dev build is the release package name plus ".dev".
 */
public class PackageUtils {
    private static final String DEV_SUFFIX = ".dev";

    public static boolean isDev(String packageName) {
        return packageName.endsWith(DEV_SUFFIX);
    }

    /**
     * True for the given release package and for its dev build.
     */
    public static boolean isPackage(String packageName, String releasePackageName) {
        return packageName.equals(releasePackageName) || packageName.equals(releasePackageName + DEV_SUFFIX);
    }
}
