// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask;

import android.content.Context;

/** The application context the SDK works in; its host (or a test) hands it over with init. */
public class SdkContext {
    private static Context context;

    public static void init(Context context) {
        SdkContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
