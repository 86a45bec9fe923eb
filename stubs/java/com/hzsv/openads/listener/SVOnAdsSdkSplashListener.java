// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads.listener;

import com.hzsv.openads.domain.SVAdError;

/** Splash ad callbacks, all delivered on the main thread. */
public interface SVOnAdsSdkSplashListener {
    void onSplashAdSuccessLoad(String placementId);

    void onSplashAdFailToLoad(SVAdError error, String placementId);

    void onSplashAdSuccessPresent();

    void onSplashAdClicked();

    void onSplashClosed();
}
