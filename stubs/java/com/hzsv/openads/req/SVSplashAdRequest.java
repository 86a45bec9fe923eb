// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads.req;

import java.util.Map;

/** A splash ad request for one placement. */
public class SVSplashAdRequest {
    private final String placementId;
    private boolean disableAutoHideAd;
    private String appTitle;
    private String appDesc;

    public SVSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setDisableAutoHideAd(boolean disable) {
        this.disableAutoHideAd = disable;
    }

    public void setAppTitle(String title) {
        this.appTitle = title;
    }

    public void setAppDesc(String desc) {
        this.appDesc = desc;
    }
}
