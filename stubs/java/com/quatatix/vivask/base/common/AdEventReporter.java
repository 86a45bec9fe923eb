// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.common;

import android.util.Log;

import com.quatatix.vivask.base.models.BaseAdUnit;
import com.quatatix.vivask.base.mta.PointEntitySigmob;

import java.util.Map;

/** Event tracking. The event is built and handed to the caller to add its options, then only logged. */
public class AdEventReporter {

    public interface PointEntityParams {
        void onAddParams(Object pointEntity);
    }

    public static void trackEvent(String category, String subCategory, BaseAdUnit adUnit, Object request,
            Map<String, String> extras, PointEntityParams params) {
        PointEntitySigmob entity = new PointEntitySigmob();
        if (extras != null) {
            entity.getOptions().putAll(extras);
        }
        if (params != null) {
            params.onAddParams(entity);
        }
        Log.d("AdEventReporter", category + " " + (adUnit != null ? adUnit.getAdslot_id() : null) + " " + entity.getOptions());
    }
}
