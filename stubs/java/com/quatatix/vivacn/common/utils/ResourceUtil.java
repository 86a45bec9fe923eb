// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivacn.common.utils;

import android.content.Context;

/** Resources looked up by name in the app's package; 0 when there is none. */
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
