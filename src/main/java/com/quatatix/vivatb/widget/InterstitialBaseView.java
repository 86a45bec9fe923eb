/*
 * The subclass steps share these fields. onCreate fills baseControl, nativeAdData, screenWidth and
 * adView, initViews fills the template views from adView by resource name, and renderView uses
 * them. The ad comes from InterstitialViewManager rather than from the intent, so the manager must
 * hold it before the activity starts. Otherwise nativeAdData stays null, and onLayoutComplete
 * reports the error and closes the activity.
 */
package com.quatatix.vivatb.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatix.vivacn.common.utils.ResourceUtil;
import com.quatatix.vivatb.WindMillError;
import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.natives.WMNativeAdData;

import java.util.List;

/**
 * An interstitial template activity. It takes its ad from the InterstitialViewManager that started
 * it and shows the subclass's content view; the subclass binds the views (initViews), renders, then
 * adds the close button and tips (initExtraViews) and calls onLayoutComplete.
 */
public abstract class InterstitialBaseView extends Activity {

    protected BaseViewControl baseControl;
    protected WMNativeAdData nativeAdData;
    protected int screenWidth;
    /**
     * A mistake-click rate (percent) at or above this shows the mistake-click view.
     */
    protected int mistakeClickThreshold = 50;

    protected View adView;
    protected ViewGroup clickLayout;
    protected ImageView blurImage;
    protected View adBgShade;
    protected ViewGroup adPostGroup;
    protected ImageView adPostImage;
    protected ViewGroup adMediaLayout;
    protected TextView adTitleText;
    protected TextView adDescText;
    protected TextView adCtaText;
    protected ImageView adIconImage;
    protected View mistakeClickView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null control leaves nativeAdData null as well, and onLayoutComplete handles that case
        // later.
        baseControl = InterstitialViewManager.getBaseControl();
        if (baseControl != null) {
            nativeAdData = baseControl.nativeAdData;
        }
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // createContentView runs after screenWidth and nativeAdData are set, so it can size views
        // from them. The view fields are still null here, because initViews needs adView first.
        adView = createContentView(this);
        setContentView(adView);
    }

    public abstract View createContentView(Context context);

    public abstract void renderView();

    public Context getActivityContext() {
        return this;
    }

    /**
     * Must run after onCreate has set adView. An id missing from the layout leaves its field null.
     */
    protected void initViews() {
        clickLayout = findView("tobid_click_layout");
        blurImage = findView("tobid_blur_image");
        adBgShade = findView("tobid_ad_bg_shade");
        adPostGroup = findView("tobid_ad_post_group");
        adPostImage = findView("tobid_ad_post_image");
        adMediaLayout = findView("tobid_ad_media_layout");
        adTitleText = findView("tobid_ad_title");
        adDescText = findView("tobid_ad_desc");
        adCtaText = findView("tobid_ad_cta");
        adIconImage = findView("tobid_ad_icon");
        mistakeClickView = findView("tobid_mistake_click_view");
    }

    /**
     * T is inferred from the field being assigned. A view of another type under that name fails
     * with a ClassCastException at the assignment.
     */
    private <T extends View> T findView(String name) {
        return adView.findViewById(ResourceUtil.getId(this, name));
    }

    /**
     * The close button finishes the activity; the "tips" extra, when given, is shown.
     */
    protected void initExtraViews() {
        View closeView = findView("tobid_close");
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button only finishes the activity and does not call the listener.
                    finish();
                }
            });
        }
        TextView tipsText = findView("tobid_tips");
        String tips = getIntent().getStringExtra("tips");
        // The tips view appears only when the layout has it and the extra is non-empty. Otherwise
        // it keeps the visibility set in the layout.
        if (tipsText != null && !TextUtils.isEmpty(tips)) {
            tipsText.setText(tips);
            tipsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without an ad there is nothing to show: the error goes to the listener and the activity
     * closes.
     */
    protected void onLayoutComplete() {
        // The check runs after the layout steps, so the subclass's initViews and renderView have
        // already run and must cope with a null nativeAdData.
        if (nativeAdData == null) {
            if (baseControl != null && baseControl.listener != null) {
                // The listener gets the error code from ERROR_AD_ADAPTER_PLAY.
                baseControl.listener.onAdShowError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "nativeAdData is null"));
            }
            finish();
        }
    }

    protected void bindViewForInteraction(ViewGroup clickView, List<View> clickViews, List<View> creativeViews) {
        // nativeAdData is used without a null check, so this is only valid once onLayoutComplete
        // has found an ad. It passes this activity as the context and null as the last argument.
        nativeAdData.bindViewForInteraction(this, clickView, clickViews, creativeViews, null);
    }

    /**
     * An empty hook that subclasses may override.
     */
    protected void onRenderFinished() {
    }
}
