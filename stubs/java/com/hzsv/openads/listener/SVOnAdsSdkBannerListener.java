// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads.listener;

import com.hzsv.openads.domain.SVAdError;

/** Banner ad callbacks, all delivered on the main thread. */
public interface SVOnAdsSdkBannerListener {
    void onAdLoadSuccess(String placementId);

    void onAdLoadError(SVAdError error, String placementId);

    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdAutoRefreshed();

    void onAdAutoRefreshFail(SVAdError error, String placementId);
}
