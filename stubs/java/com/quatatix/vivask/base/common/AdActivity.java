// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivask.base.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The full-screen ad activity. There is no creative to play here, so it shows an empty screen; it
 * announces its show and close to the app's receivers with the ad's uuid.
 */
public class AdActivity extends Activity {
    public static final String ACTION_SHOW = "com.quatatix.vivask.action.AD_SHOW";
    public static final String ACTION_CLOSE = "com.quatatix.vivask.action.AD_CLOSE";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_CREATIVE_TYPE = "creative_type";

    public static void start(Context context, Class<?> activityClass, String uuid, Bundle options, String creativeTypeDesc) {
        Intent intent = new Intent(context, activityClass);
        if (options != null) {
            intent.putExtras(options);
        }
        intent.putExtra(EXTRA_UUID, uuid);
        intent.putExtra(EXTRA_CREATIVE_TYPE, creativeTypeDesc);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        announce(ACTION_SHOW);
    }

    @Override
    protected void onDestroy() {
        announce(ACTION_CLOSE);
        super.onDestroy();
    }

    private void announce(String action) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        intent.putExtra(EXTRA_UUID, getIntent().getStringExtra(EXTRA_UUID));
        sendBroadcast(intent);
    }
}
