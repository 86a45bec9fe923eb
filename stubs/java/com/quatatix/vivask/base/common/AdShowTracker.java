// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.common;

import com.quatatix.vivask.base.models.BaseAdUnit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Which ads are on screen (by uuid) and how often each slot has been shown. */
public class AdShowTracker {
    private static final Set<String> showing = new HashSet<>();
    private static final Map<String, Integer> showCounts = new HashMap<>();

    public static synchronized void onShow(BaseAdUnit adUnit) {
        showing.add(adUnit.getUuid());
    }

    public static synchronized void onDestroy(BaseAdUnit adUnit) {
        showing.remove(adUnit.getUuid());
    }

    public static synchronized int getShowCount(String adslotId) {
        Integer count = showCounts.get(adslotId);
        return count == null ? 0 : count;
    }

    public static synchronized void incrementShowCount(String adslotId) {
        showCounts.put(adslotId, getShowCount(adslotId) + 1);
    }
}
