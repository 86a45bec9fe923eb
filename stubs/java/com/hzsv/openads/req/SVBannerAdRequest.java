// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads.req;

import java.util.Map;

/** A banner ad request for one placement. */
public class SVBannerAdRequest {
    private final String placementId;

    public SVBannerAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
