/*
 * Checks whether an ad unit carries an MRAID-two or new-interstitial creative, and shows it in a
 * full-screen activity. show first records the show with AdShowTracker and delegates to
 * MraidBaseAd. It then registers a broadcast receiver when the listener is a
 * NewInterstitialAdCallback, reports a "vopen" event carrying the slot's show count, and starts
 * AdActivity or TransparentAdActivity. destroy notifies AdShowTracker before the parent teardown.
 */
package com.quatatix.vivask.newInterstitial;

import android.os.Bundle;

import com.quatatix.vivask.SdkContext;
import com.quatatix.vivask.base.common.AdActivity;
import com.quatatix.vivask.base.common.AdEventReporter;
import com.quatatix.vivask.base.common.AdSessionContext;
import com.quatatix.vivask.base.common.AdShowTracker;
import com.quatatix.vivask.base.common.CreativeType;
import com.quatatix.vivask.base.common.TransparentAdActivity;
import com.quatatix.vivask.base.models.BaseAdUnit;
import com.quatatix.vivask.base.models.rtb.MaterialMeta;
import com.quatatix.vivask.base.mta.PointEntitySigmob;
import com.quatatix.vivask.mraid.MraidBaseAd;

import java.util.Map;

public class NewInterstitialAd extends MraidBaseAd {

    protected NewInterstitialAd(AdSessionContext context) {
        super(context);
    }

    private static boolean isMraidTwo(MaterialMeta material) {
        return material.creative_type.intValue() == CreativeType.CreativeTypeMRAIDTWO.getValue();
    }

    /**
     * A new-interstitial creative also needs a nonzero template_id; matching the creative type
     * alone does not qualify.
     */
    private static boolean isNewInterstitial(MaterialMeta material) {
        return material.creative_type.intValue() == CreativeType.CreativeTypeNewInterstitial.getValue() &&
                material.template_id.intValue() != 0;
    }

    /**
     * Static form of the canShow rule, but it uses isValidAdUnit rather than the parent's canShow;
     * an invalid unit returns early, so validAdUnit is already true by the final expression.
     */
    public static boolean isNewInterstitialAd(BaseAdUnit adUnit) {
        boolean validAdUnit = isValidAdUnit(adUnit);
        if (!validAdUnit) {
            return false;
        }
        MaterialMeta material = adUnit.getMaterial();
        boolean validCreative = isMraidTwo(material)
                || isNewInterstitial(material);
        return validAdUnit && validCreative;
    }

    @Override
    protected void init(AdSessionContext context) {
        super.init(context);
    }

    @Override
    public void show(BaseAdUnit adUnit, Bundle options) {
        AdShowTracker.onShow(adUnit);
        super.show(adUnit, options);

        if (listener instanceof NewInterstitialAdCallback) {
            NewInterstitialAdBroadcastReceiver receiver = new NewInterstitialAdBroadcastReceiver(adUnit, (NewInterstitialAdCallback) listener, adUnit.getUuid());
            receiver.register(receiver);
        }

        // Defaults to "new_interstitial"; only ad_type 6 combined with the MRAID-two creative type
        // yields "mraid_two", and any other combination keeps the default.
        String creativeTypeDesc = "new_interstitial";
        if (adUnit.getAd_type() == 6) {
            int creativeType = adUnit.getCreativeType();
            if (creativeType == CreativeType.CreativeTypeMRAIDTWO.getValue()) {
                creativeTypeDesc = "mraid_two";
            } else if (creativeType == CreativeType.CreativeTypeNewInterstitial.getValue()) {
                creativeTypeDesc = "new_interstitial";
            }
        }

        final String adslotId = adUnit.getAdslot_id();
        // Attach the per-slot show count to the open event, then bump it
        AdEventReporter.trackEvent("vopen", null, adUnit, null, null, pointEntityBase -> {
            if (pointEntityBase instanceof PointEntitySigmob) {
                Map<String, String> maps = ((PointEntitySigmob) pointEntityBase).getOptions();
                if (maps != null) {
                    // The count is read before it is incremented, so the event carries the value
                    // from before this show; the increment happens only when the event has an
                    // options map.
                    maps.put("show_count", String.valueOf(AdShowTracker.getShowCount(adslotId)));
                    AdShowTracker.incrementShowCount(adslotId);
                }
            }
        });

        Class activityClass = AdActivity.class;
        // Either condition selects the transparent activity, e.g. theme_data 0 with template type
        // 1 still uses TransparentAdActivity.
        if (adUnit.getMaterial().theme_data.intValue() == 1 || adUnit.getTemplateType() == 1) {
            activityClass = TransparentAdActivity.class;
        }
        AdActivity.start(SdkContext.getContext(), activityClass, adUnit.getUuid(), options, creativeTypeDesc);
    }

    @Override
    public boolean canShow(BaseAdUnit adUnit) {
        // The parent's checks run first; the creative check then applies the same rule as
        // isNewInterstitialAd.
        boolean validAdUnit = super.canShow(adUnit);
        if (!validAdUnit) {
            return false;
        }

        MaterialMeta material = adUnit.getMaterial();
        boolean validCreative = isMraidTwo(material)
                || isNewInterstitial(material);
        return validAdUnit && validCreative;
    }

    @Override
    public void destroy(BaseAdUnit adUnit) {
        // Tracker notification comes before the parent destroy, mirroring onShow at the start of
        // show.
        AdShowTracker.onDestroy(adUnit);
        super.destroy(adUnit);
    }
}
