// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads;

import android.app.Activity;
import android.view.ViewGroup;

import com.hzsv.openads.domain.SVAdError;
import com.hzsv.openads.listener.SVOnAdsSdkSplashListener;
import com.hzsv.openads.req.SVSplashAdRequest;

/**
 * Splash ad. loadAdOnly reports "no fill" unless {@link SVAdsSdk#setTestFill(boolean)} is on;
 * then it reports a load, and showAd reports the ad as presented and then closed, as a real one ends.
 */
public class SVAdsSdkSplash {
    private final SVSplashAdRequest request;
    private final SVOnAdsSdkSplashListener listener;
    private boolean loaded;
    private boolean destroyed;

    public SVAdsSdkSplash(Activity activity, SVSplashAdRequest request, SVOnAdsSdkSplashListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadAdOnly() {
        final boolean fill = SVAdsSdk.isTestFill();
        SVAdsSdk.postMain(() -> {
            if (destroyed) {
                return;
            }
            if (fill) {
                loaded = true;
                listener.onSplashAdSuccessLoad(request.getPlacementId());
            } else {
                listener.onSplashAdFailToLoad(new SVAdError(204, "no fill"), request.getPlacementId());
            }
        });
    }

    public void showAd(ViewGroup container) {
        if (!loaded) {
            return;
        }
        loaded = false;
        SVAdsSdk.postMain(() -> {
            if (!destroyed) {
                listener.onSplashAdSuccessPresent();
                listener.onSplashClosed();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
