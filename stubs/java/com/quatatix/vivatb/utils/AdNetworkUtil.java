// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivatb.utils;

public class AdNetworkUtil {
    /** No network here draws its own logo, so none asks the template to hide it. */
    public static boolean shouldHideAdLogo(int networkId) {
        return false;
    }
}
