// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.mraid;

import android.os.Bundle;

import com.quatatix.vivask.base.common.AdSessionContext;
import com.quatatix.vivask.base.models.BaseAdUnit;

/** Base of the full-screen ad kinds: an ad can show when it has its material. */
public abstract class MraidBaseAd {
    protected Object listener;

    protected MraidBaseAd(AdSessionContext context) {
        init(context);
    }

    protected void init(AdSessionContext context) {
    }

    public static boolean isValidAdUnit(BaseAdUnit adUnit) {
        return adUnit != null && adUnit.getMaterial() != null;
    }

    public boolean canShow(BaseAdUnit adUnit) {
        return isValidAdUnit(adUnit);
    }

    public void show(BaseAdUnit adUnit, Bundle options) {
    }

    public void destroy(BaseAdUnit adUnit) {
    }
}
