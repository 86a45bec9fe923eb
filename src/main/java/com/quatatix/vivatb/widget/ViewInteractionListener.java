/*
 * InterstitialBaseView calls this when it has no ad to show, before it finishes.
 */
package com.quatatix.vivatb.widget;

import com.quatatix.vivatb.base.WMAdapterError;

/**
 * Hears a template that could not be shown.
 */
public interface ViewInteractionListener {
    void onAdShowError(WMAdapterError error);
}
