// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.models;

import com.quatatix.vivask.base.models.rtb.MaterialMeta;

/** One ad as the server sent it. The data comes from a subclass (the ad response, or a test). */
public abstract class BaseAdUnit {

    public MaterialMeta getMaterial() {
        return null;
    }

    public String getUuid() {
        return null;
    }

    public String getAdslot_id() {
        return null;
    }

    public int getAd_type() {
        return 0;
    }

    public int getCreativeType() {
        return 0;
    }

    public int getTemplateType() {
        return 0;
    }
}
