/*
 * One method for each broadcast action. Each is called with the ad unit the receiver was built
 * with, and onAdClose comes after the receiver has unregistered.
 */
package com.quatatix.vivask.newInterstitial;

import com.quatatix.vivask.base.models.BaseAdUnit;

/**
 * Listener of a new interstitial that wants to hear when its ad activity shows and closes.
 */
public interface NewInterstitialAdCallback {
    void onAdShow(BaseAdUnit adUnit);

    void onAdClose(BaseAdUnit adUnit);
}
