package com.lantara.android.shared.util;

/**
 * Log tag helper.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "lantara_";
    // Tags longer than 23 characters are rejected by Log on older Android versions.
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }
}
