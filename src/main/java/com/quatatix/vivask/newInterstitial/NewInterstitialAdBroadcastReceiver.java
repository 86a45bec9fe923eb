/*
 * Receives one ad's lifecycle broadcasts from AdActivity. The caller builds it with the ad unit,
 * the callback and the uuid, then registers it through register. onReceive ignores broadcasts for
 * other uuids, forwards show, and on close unregisters through the SDK context before forwarding,
 * which only matches because register uses that same context.
 */
package com.quatatix.vivask.newInterstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.quatatix.vivask.SdkContext;
import com.quatatix.vivask.base.common.AdActivity;
import com.quatatix.vivask.base.models.BaseAdUnit;

/**
 * Passes the ad activity's show and close for one ad (by uuid) to its callback. It unregisters
 * itself on close.
 */
public class NewInterstitialAdBroadcastReceiver extends BroadcastReceiver {
    private final BaseAdUnit adUnit;
    private final NewInterstitialAdCallback callback;
    private final String uuid;

    public NewInterstitialAdBroadcastReceiver(BaseAdUnit adUnit, NewInterstitialAdCallback callback, String uuid) {
        this.adUnit = adUnit;
        this.callback = callback;
        this.uuid = uuid;
    }

    /**
     * Registers the given receiver for both the show and close actions on the context returned by
     * SdkContext.getContext().
     */
    public void register(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AdActivity.ACTION_SHOW);
        filter.addAction(AdActivity.ACTION_CLOSE);
        // RECEIVER_NOT_EXPORTED exists from API 33, and with it only broadcasts from this app
        // reach the receiver. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            SdkContext.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            SdkContext.getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every registered receiver hears every show and close, and the uuid match keeps each
        // callback to its own ad. TextUtils.equals counts two nulls as equal.
        if (!TextUtils.equals(uuid, intent.getStringExtra(AdActivity.EXTRA_UUID))) {
            return;
        }
        if (AdActivity.ACTION_SHOW.equals(intent.getAction())) {
            callback.onAdShow(adUnit);
        } else if (AdActivity.ACTION_CLOSE.equals(intent.getAction())) {
            // The receiver unregisters before calling onAdClose, so the close ends it even if the
            // callback throws. No later broadcast for this uuid is heard.
            SdkContext.getContext().unregisterReceiver(this);
            callback.onAdClose(adUnit);
        }
    }
}
