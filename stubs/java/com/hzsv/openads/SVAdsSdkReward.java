// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads;

import android.app.Activity;

import com.hzsv.openads.domain.SVAdError;
import com.hzsv.openads.listener.SVOnAdsSdkRewardListener;
import com.hzsv.openads.req.SVRewardAdRequest;

import java.util.Map;
import java.util.UUID;

/**
 * Reward video ad. loadAd reports "no fill" unless {@link SVAdsSdk#setTestFill(boolean)} is on;
 * then it reports a load, isReady turns true, and show reports play start, play end, a granted
 * reward and close. The listener may be a java.lang.reflect.Proxy, so only its callbacks are called.
 */
public class SVAdsSdkReward {
    private final SVRewardAdRequest request;
    private final SVOnAdsSdkRewardListener listener;
    private boolean ready;

    public SVAdsSdkReward(Activity activity, SVRewardAdRequest request, SVOnAdsSdkRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadAd() {
        final boolean fill = SVAdsSdk.isTestFill();
        final String placementId = request.getPlacementId();
        SVAdsSdk.postMain(() -> {
            if (fill) {
                ready = true;
                listener.onVideoAdLoadSuccess(placementId);
            } else {
                listener.onVideoAdLoadError(new SVAdError(204, "no fill"), placementId);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** The only show method; options may be null. */
    public void show(Map<String, String> options) {
        final String placementId = request.getPlacementId();
        if (!ready) {
            SVAdsSdk.postMain(() -> listener.onVideoAdPlayError(new SVAdError(-1, "ad not ready"), placementId));
            return;
        }
        ready = false;
        final String transId = UUID.randomUUID().toString();
        SVAdsSdk.postMain(listener::onVideoAdPlayStart);
        SVAdsSdk.postMain(listener::onVideoAdPlayEnd);
        SVAdsSdk.postMain(() -> listener.onVideoRewarded(transId, new SVRewardVerify(true, 0, "")));
        SVAdsSdk.postMain(listener::onVideoAdClosed);
    }
}
