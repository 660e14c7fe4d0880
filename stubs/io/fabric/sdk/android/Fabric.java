/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric), which no registry serves: keeps the kits it
 * was started with; the first call wins, as with the real one.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric sSingleton;

    private final Context mContext;
    private final List<Kit> mKits;

    private Fabric(Context context, Kit[] kits) {
        mContext = context.getApplicationContext();
        mKits = Arrays.asList(kits);
    }

    /**
     * Kits are kept but not started, unlike in Fabric.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sSingleton == null) {
            sSingleton = new Fabric(context, kits);
        }
        return sSingleton;
    }
}
