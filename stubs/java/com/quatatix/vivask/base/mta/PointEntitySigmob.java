// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.mta;

import java.util.HashMap;
import java.util.Map;

public class PointEntitySigmob {
    private final Map<String, String> options = new HashMap<>();

    public Map<String, String> getOptions() {
        return options;
    }
}
