// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.models.rtb;

public class MaterialMeta {
    public Integer creative_type = 0;
    public Integer template_id = 0;
    public Integer theme_data = 0;
}
