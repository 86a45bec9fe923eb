// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.common;

public enum CreativeType {
    CreativeTypeMRAIDTWO(1),
    CreativeTypeNewInterstitial(2);

    private final int value;

    CreativeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
