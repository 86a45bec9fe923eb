/*
 * Builds the view for a banner ad template and reports how rendering went to the listener. The
 * constructor picks a banner view class from the native template id. render() fills that view and
 * then sends either a success or an error callback. Errors come from an unknown or empty template
 * id or from a missing view, and at most one error callback is sent.
 */
package com.quatatix.vivatb.widget;

import android.content.Context;
import android.text.TextUtils;

import com.quatatix.vivatb.WindMillError;
import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.natives.WMNativeAdData;

import java.util.Map;

public class BannerViewManager extends BaseViewControl {


    /**
     * Once set, this suppresses both further error callbacks and the success callback in render().
     */
    private boolean errorReported = false;
    private BannerBaseView bannerView;

    public BannerViewManager(Context context, int bannerWidth, int bannerHeight, WMNativeAdData nativeAdData, Map<String, Object> extra, ViewInteractionListener listener) {
        super(nativeAdData, extra, listener);
        String nativeTemplateId = getNativeTemplateId();
        // Only template "7002001" yields a view. Any other id, or an empty one, leaves bannerView
        // null, so a later render() reaches its else branch and its error is swallowed by the
        // flag.
        if (!TextUtils.isEmpty(nativeTemplateId)) {
            switch (nativeTemplateId) {
                case "7002001":
                    bannerView = new BannerView_7002001(context, bannerWidth, bannerHeight,this);
                    break;

                default:
                    reportError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "nativeTemplateId is not find"));
                    break;
            }
        } else {
            reportError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "nativeTemplateId is null"));
        }
    }

    /**
     * The flag is set even when the listener is absent or not a banner listener, so the error is
     * consumed silently in those cases.
     */
    private void reportError(WMAdapterError error) {
        if (!errorReported) {
            errorReported = true;
            if (listener != null) {
                if (listener instanceof BannerViewInteractionListener) {
                    ((BannerViewInteractionListener) listener).onAdRenderError(error);
                }
            }
        }

    }


    /**
     * renderView() runs before the success callback, so the listener gets a view that is already
     * filled.
     */
    public void render() {
        if (bannerView != null) {
            bannerView.renderView();
            if (!errorReported) {
                if (listener != null) {
                    if (listener instanceof BannerViewInteractionListener) {
                        ((BannerViewInteractionListener) listener).onAdRenderSuccess(bannerView);
                    }
                }
            }
        } else {
            reportError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "render bannerView is null"));
        }
    }
}
