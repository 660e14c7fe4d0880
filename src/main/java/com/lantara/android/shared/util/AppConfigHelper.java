/*
 * Keeps one AppConfig in a static field for any code to read; getAppConfig returns null until
 * setAppConfig has been called.
 */
package com.lantara.android.shared.util;

import com.lantara.android.sdk.model.AppConfig;

public class AppConfigHelper {

    private static AppConfig sAppConfig;

    public static void setAppConfig(AppConfig sAppConfig) {
        AppConfigHelper.sAppConfig = sAppConfig;
    }

    public static AppConfig getAppConfig() {
        return sAppConfig;
    }
}
