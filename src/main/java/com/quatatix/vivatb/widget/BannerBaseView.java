/*
 * The base for banner templates built from a BaseViewControl's native ad. The constructor inflates
 * the layout from getLayoutId, adds it as the view's child and looks up each template view by
 * resource name. Because getLayoutId is called from this constructor, it runs before the
 * subclass's own field initializers, so it must not depend on them. renderView is where a subclass
 * fills these views from nativeAdData.
 */
package com.quatatix.vivatb.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatix.vivacn.common.utils.ResourceUtil;
import com.quatatix.vivatb.natives.WMNativeAdData;

/**
 * A banner template: inflates the subclass's layout into itself and binds the template views by
 * their names, so the subclass can size them as soon as this constructor returns.
 */
public abstract class BannerBaseView extends FrameLayout {

    protected Context context;
    protected BaseViewControl baseControl;
    protected WMNativeAdData nativeAdData;
    protected int screenWidth;

    protected View adView;
    protected ViewGroup clickLayout;
    protected ImageView blurImage;
    protected View adBgShade;
    protected ViewGroup adPostGroup;
    protected ImageView adPostImage;
    protected ViewGroup adMediaLayout;
    protected TextView adTittleText;
    protected TextView adDescText;
    protected TextView adCtaText;
    protected ImageView adLogoImage;
    protected View adLabelView;

    public BannerBaseView(Context context, BaseViewControl baseControl) {
        super(context);
        this.context = context;
        this.baseControl = baseControl;
        this.nativeAdData = baseControl.nativeAdData;
        // This is the width in pixels, read once at construction.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Inflating with this view as the parent but attachToRoot false gives adView the
        // FrameLayout's layout params, and addView then attaches it.
        adView = LayoutInflater.from(context).inflate(getLayoutId(context), this, false);
        addView(adView);
        // Each lookup is by name, so a view missing from the subclass's layout leaves its field
        // null. renderView has to allow for that.
        clickLayout = adView.findViewById(ResourceUtil.getId(context, "tobid_click_layout"));
        blurImage = adView.findViewById(ResourceUtil.getId(context, "tobid_blur_image"));
        adBgShade = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_bg_shade"));
        adPostGroup = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_post_group"));
        adPostImage = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_post_image"));
        adMediaLayout = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_media_layout"));
        adTittleText = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_title"));
        adDescText = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_desc"));
        adCtaText = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_cta"));
        adLogoImage = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_logo"));
        adLabelView = adView.findViewById(ResourceUtil.getId(context, "tobid_ad_label"));
    }

    public abstract int getLayoutId(Context context);

    public abstract void renderView();

    /**
     * Rounds to the nearest pixel: 5dp at density 2.75 is 13.75, plus 0.5 gives 14.25, which
     * truncates to 14. The cast truncates toward zero, so the rounding holds only for non-negative
     * dp.
     */
    public int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
