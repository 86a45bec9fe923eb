// Plain stand-in for the ad SDK (no real ads). Written from the app's call sites only.
package com.hzsv.openads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * SDK entry point. Start-up only stores its settings. By default no ad fills; a test may call
 * {@link #setTestFill(boolean)} to make every later load fill.
 */
public class SVAdsSdk {
    private static final SVAdsSdk INSTANCE = new SVAdsSdk();
    private static volatile boolean testFill = false;

    private boolean adult;
    private boolean personalizedAdvertisingOn;
    private boolean debugEnable;
    private String appId;

    public static SVAdsSdk sharedAds() {
        return INSTANCE;
    }

    /** Test hook: true makes later loads fill (and the reward ad pay out); false (default) gives "no fill". */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    static boolean isTestFill() {
        return testFill;
    }

    static void postMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
        this.personalizedAdvertisingOn = on;
    }

    public void setDebugEnable(boolean enable) {
        this.debugEnable = enable;
    }

    public void startWithAppId(Context context, String appId) {
        this.appId = appId;
    }
}
