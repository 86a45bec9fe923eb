// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.hzsv.openads.domain.SVAdError;
import com.hzsv.openads.listener.SVOnAdsSdkBannerListener;
import com.hzsv.openads.req.SVBannerAdRequest;

/**
 * Banner ad. loadAd reports "no fill" unless {@link SVAdsSdk#setTestFill(boolean)} is on;
 * then it reports a load, and showAd puts a plain grey strip into the container and reports it shown.
 */
public class SVAdsSdkBanner {
    private final SVOnAdsSdkBannerListener listener;
    private boolean loaded;

    public SVAdsSdkBanner(Activity activity, SVOnAdsSdkBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(SVBannerAdRequest request) {
        final boolean fill = SVAdsSdk.isTestFill();
        final String placementId = request.getPlacementId();
        SVAdsSdk.postMain(() -> {
            if (fill) {
                loaded = true;
                listener.onAdLoadSuccess(placementId);
            } else {
                listener.onAdLoadError(new SVAdError(204, "no fill"), placementId);
            }
        });
    }

    public void showAd(ViewGroup container) {
        if (!loaded || container == null) {
            return;
        }
        loaded = false;
        View strip = new View(container.getContext());
        strip.setBackgroundColor(Color.LTGRAY);
        int height = (int) (50 * container.getResources().getDisplayMetrics().density);
        container.addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        SVAdsSdk.postMain(listener::onAdShown);
    }
}
