/*
 * Carries the ad, the template settings and the listener that the template views share.
 * BannerBaseView and InterstitialBaseView read nativeAdData and listener directly through these
 * package-visible fields. The getters pass extra values through String.valueOf, so a setting works
 * whether it was stored as a number or a string.
 */
package com.quatatix.vivatb.widget;

import com.quatatix.vivatb.natives.WMNativeAdData;

import java.util.Map;

/**
 * Holds one native ad, its template settings and the listener. The settings are read from extra
 * under their own names; a missing or unreadable number counts as 0.
 */
public class BaseViewControl {

    protected WMNativeAdData nativeAdData;
    protected Map<String, Object> extra;
    protected ViewInteractionListener listener;

    public BaseViewControl(WMNativeAdData nativeAdData, Map<String, Object> extra, ViewInteractionListener listener) {
        this.nativeAdData = nativeAdData;
        this.extra = extra;
        this.listener = listener;
    }

    public String getNativeTemplateId() {
        Object value = extra != null ? extra.get("nativeTemplateId") : null;
        // String.valueOf turns an Integer 4012001 into "4012001". The result is null only when
        // extra or the key is missing.
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * 1 plays video muted.
     */
    public int getAutoPlayMuted() {
        return getInt("autoPlayMuted");
    }

    /**
     * 1 makes the whole card clickable.
     */
    public int getNativeEnableFullScreenClick() {
        return getInt("nativeEnableFullScreenClick");
    }

    private int getInt(String key) {
        Object value = extra != null ? extra.get(key) : null;
        try {
            // An Integer 1 or a String "1" both parse to 1. A Double 1.0 becomes "1.0", fails to
            // parse and gives 0.
            return value != null ? Integer.parseInt(String.valueOf(value)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
