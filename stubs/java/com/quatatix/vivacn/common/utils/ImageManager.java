// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivacn.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/** Image loading. There is no image service behind the stand-in: every load reports failure on the main thread. */
public class ImageManager {

    public interface BitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);

        void onBitmapLoadFailed();
    }

    private ImageManager() {
    }

    public static ImageManager with(Context context) {
        return new ImageManager();
    }

    public void getBitmap(String url, final BitmapLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBitmapLoadFailed();
            }
        });
    }
}
