/*
 * Stand-in for com.lyft.deeplink.DeepLink (Lyft Android SDK, deep link), which no registry serves:
 * opens the Lyft app on a ride request through its documented deep link,
 *   lyft://ridetype?id=lyft&pickup[latitude]=..&pickup[longitude]=..&destination[latitude]=..
 *   &destination[longitude]=..&partner=<client id>
 * or, when nothing on the device opens that link, Lyft's page in the Play Store.
 */
package com.lyft.deeplink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeepLink {

    private static final String LYFT_PACKAGE = "me.lyft.android";

    private DeepLink() {
    }

    /**
     * Returns true when the Lyft link was opened, false when the Play Store page was opened in its
     * place.
     */
    public static boolean launchLyftApp(Context context, DeepLinkParams params) {
        try {
            context.startActivity(newViewIntent(context, createUri(params)));
            return true;
        } catch (ActivityNotFoundException e) {
            context.startActivity(newViewIntent(context,
                    "https://play.google.com/store/apps/details?id=" + LYFT_PACKAGE));
            return false;
        }
    }

    private static Intent newViewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static String createUri(DeepLinkParams params) {
        List<String> query = new ArrayList<>();
        if (params.mRideType != null) {
            query.add("id=" + params.mRideType);
        }
        if (params.mPickupLat != null && params.mPickupLng != null) {
            query.add(String.format(Locale.US, "pickup[latitude]=%f&pickup[longitude]=%f",
                    params.mPickupLat, params.mPickupLng));
        }
        if (params.mDropoffLat != null && params.mDropoffLng != null) {
            query.add(String.format(Locale.US, "destination[latitude]=%f&destination[longitude]=%f",
                    params.mDropoffLat, params.mDropoffLng));
        }
        if (params.mClientId != null) {
            query.add("partner=" + params.mClientId);
        }
        return "lyft://ridetype?" + TextUtils.join("&", query);
    }
}
