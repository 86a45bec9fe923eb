package com.quatatix.vivatb.widget;

/**
 * Interstitial activity for template "4012002". It has no layout of its own and shows the "4012001"
 * template.
 */
public class InterstitialView_4012002 extends InterstitialView_4012001 {
}
