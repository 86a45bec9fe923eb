package com.quatatix.vivatb.widget;

import com.quatatix.vivatb.base.WMAdapterError;

/**
 * Hears how rendering a banner template went; on success it gets the view to add to its container.
 */
public interface BannerViewInteractionListener extends ViewInteractionListener {
    /**
     * Both methods are added to the inherited onAdShowError. On success the listener gets the
     * BannerBaseView itself, ready to be added to a container.
     */
    void onAdRenderError(WMAdapterError error);

    void onAdRenderSuccess(BannerBaseView bannerView);
}
