/*
 * Sets up the app once per process: it configures the API client, analytics, deep links, the
 * optional third-party driver SDK, notification channels and crash reporting, then fetches the
 * remote app config. It also observes every activity's lifecycle to keep a shared count of started
 * activities and an in-chat flag in ActivityUtils.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.analytics.FirebaseAnalytics;
import com.lantara.android.shared.analytics.SegmentAnalytics;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.DeepLinkUtils;
import com.lantara.android.shared.util.PackageUtils;
import com.lantara.android.template.lyft.DRLyftSDK;
import com.lantara.android.template.utils.FeatureUtils;
import com.lantara.android.template.utils.NotificationChannelsHelper;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class TemplateApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();

        // Dev packages use the API sandbox and skip analytics setup entirely.
        boolean shouldUseSandbox = PackageUtils.isDev(getPackageName());

        // RequestHelper must be initialized before doGetAppConfig runs at the end, because that
        // method builds its request from RequestHelper.getInstance.
        RequestHelper.initialize(this, getString(R.string.api_key),
                shouldUseSandbox);

        if (!shouldUseSandbox) {
            // Track analytics
            AnalyticsHelper analyticsHelper = AnalyticsHelper.Companion.getInstance();
            // Services are added before initialize is called on the helper; the Segment service is
            // added only when its resource flag is enabled.
            analyticsHelper.addAnalyticsService(new FirebaseAnalytics());
            if(getResources().getBoolean(R.bool.segment_enabled)) {
                String apiKey = getString(R.string.segment_apikey);
                analyticsHelper.addAnalyticsService(new SegmentAnalytics(apiKey));
            }
            analyticsHelper.initialize(this);
        }

        if(getResources().getBoolean(R.bool.branch_enabled)) {
            DeepLinkUtils.initialize(this);
        }

        // The third-party driver SDK is initialized with credentials from resources only when
        // FeatureUtils enables that feature.
        if (FeatureUtils.shouldShowThirdPartyDrivers(this)) {
            DRLyftSDK.initialize(getString(R.string.lyft_client_id), getString(R.string.lyft_client_secret));
        }


        NotificationChannelsHelper.Companion.createNotificationChannels(this);

        setupCrashReporting();

        registerActivityLifecycleCallbacks(this);

        doGetAppConfig();
    }

    private void setupCrashReporting() {
        final CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        // disabled(false) keeps crash reporting active in every build, including dev packages that
        // skip analytics.
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
    }

    /**
     * Only the first config in the response is stored. A null or empty list, or any error, leaves
     * AppConfigHelper unchanged, because the error listener does nothing.
     */
    private void doGetAppConfig() {
        VolleyHelper.getInstance(TemplateApp.this).addToRequestQueue(RequestHelper.getInstance(this).BuildGetAppConfigRequest(new Response.Listener<List<AppConfig>>() {
            @Override
            public void onResponse(List<AppConfig> appConfigs) {
                if (appConfigs != null && appConfigs.size() > 0) {
                    AppConfigHelper.setAppConfig(appConfigs.get(0));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }));
    }

    /*
    ActivityLifecycleCallbacks
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The open-activity count goes up on start and down on stop, a matched pair, so a pause
        // and resume without a stop leaves it unchanged.
        ActivityUtils.incrementOpenActivities();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The chat flag is set on resume but cleared on stop rather than on pause, so a chat
        // screen that is paused but still visible still counts as in chat.
        if (activity instanceof ChatActivity) {
            ActivityUtils.setInChat(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof ChatActivity) {
            ActivityUtils.setInChat(false);
        }
        ActivityUtils.decrementOpenActivities();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
