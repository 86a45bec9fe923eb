// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivatb.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurUtil {
    /** No blur here: the bitmap is returned as given. */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius) {
        return bitmap;
    }
}
