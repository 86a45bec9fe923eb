/*
 * Prepares and launches a full-screen interstitial activity for a native ad. The constructor maps
 * the template id to one of four activity classes and stores the manager in static fields. show()
 * then starts that activity with optional tips text. The static getter lets other code reach the
 * most recent manager, since the Intent carries only the tips string. An unknown template or a
 * missing Intent leads to one error callback.
 */
package com.quatatix.vivatb.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quatatix.vivatb.WindMillError;
import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.natives.WMNativeAdData;

import java.util.Map;

public class InterstitialViewManager extends BaseViewControl {

    private boolean errorReported = false;
    private String tips;
    private Context context;
    private Intent intent;

    /**
     * Both slots are overwritten by each new manager. currentInstance keeps serving until it is
     * set again, while pendingInstance is cleared after its first read.
     */
    private static BaseViewControl currentInstance;
    private static BaseViewControl pendingInstance;

    /**
     * pendingInstance fills currentInstance only when it is null, and pendingInstance is cleared
     * on every call. After one call, the result depends on currentInstance alone.
     */
    public static BaseViewControl getBaseControl() {
        if (currentInstance == null) {
            currentInstance = pendingInstance;
        }
        pendingInstance = null;
        return currentInstance;
    }

    public InterstitialViewManager(Context context, WMNativeAdData nativeAdData, Map<String, Object> extra, ViewInteractionListener listener) {
        super(nativeAdData, extra, listener);
        String nativeTemplateId = getNativeTemplateId();
        this.context = context;
        Log.d("IViewManager", "---TemplateId: " + nativeTemplateId);
        // This is set before the template check, so a manager whose template failed still becomes
        // the static instance.
        currentInstance = this;
        pendingInstance = this;

        // Each known template id selects its own activity class. Any other id leaves intent null,
        // so a later show() reaches the error branch, which the flag then blocks.
        if (!TextUtils.isEmpty(nativeTemplateId)) {
            switch (nativeTemplateId) {
                case "4012001":
                    intent = new Intent(context, InterstitialView_4012001.class);
                    break;
                case "4012002":
                    intent = new Intent(context, InterstitialView_4012002.class);
                    break;
                case "4012003":
                    intent = new Intent(context, InterstitialView_4012003.class);
                    break;
                case "4102001":
                    intent = new Intent(context, InterstitialView_4102001.class);
                    break;
                default:
                    reportError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "nativeTemplateId is not find " + nativeTemplateId + " " + extra));
                    break;
            }
        } else {
            reportError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "nativeTemplateId is null"));
        }
    }

    /**
     * Unlike the banner manager, this sends onAdShowError to any listener, at most once per
     * manager.
     */
    private void reportError(WMAdapterError error) {
        if (!errorReported) {
            errorReported = true;
            if (listener != null) {
                listener.onAdShowError(error);
            }
        }
    }

    public void setTips(String tips){
        this.tips = tips;
    }

    /**
     * The activity is started from the context passed to the constructor.
     */
    public void show() {
        if (intent != null && context != null) {
            // The "tips" extra is added only when tips is non-empty; otherwise the Intent has no
            // extras bundle from here.
            if (!TextUtils.isEmpty(tips)) {
                Bundle bundle = new Bundle();
                bundle.putString("tips", tips);
                intent.putExtras(bundle);
            }
            context.startActivity(intent);
        } else {
            reportError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "interstitialView is null"));
        }
    }
}
