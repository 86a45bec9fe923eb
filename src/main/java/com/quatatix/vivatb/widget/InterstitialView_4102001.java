package com.quatatix.vivatb.widget;

/**
 * Interstitial activity for template "4102001". It has no layout of its own and shows the "4012001"
 * template.
 */
public class InterstitialView_4102001 extends InterstitialView_4012001 {
}
