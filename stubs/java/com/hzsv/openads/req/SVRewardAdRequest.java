// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads.req;

import java.util.Map;

/** A reward ad request for one placement. */
public class SVRewardAdRequest {
    private final String placementId;

    public SVRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
