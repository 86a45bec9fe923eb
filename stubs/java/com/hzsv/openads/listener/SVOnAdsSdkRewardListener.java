// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads.listener;

import com.hzsv.openads.SVRewardVerify;
import com.hzsv.openads.domain.SVAdError;

/** Reward video callbacks, all delivered on the main thread. Every method returns void. */
public interface SVOnAdsSdkRewardListener {
    void onVideoAdLoadSuccess(String placementId);

    void onVideoAdPlayStart();

    void onVideoAdPlayError(SVAdError error, String placementId);

    void onVideoAdPlayEnd();

    void onVideoAdClicked();

    void onVideoRewarded(String transId, SVRewardVerify rewardVerify);

    void onVideoAdClosed();

    void onVideoAdLoadError(SVAdError error, String placementId);
}
