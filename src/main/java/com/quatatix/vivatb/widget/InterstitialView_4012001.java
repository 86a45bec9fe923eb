/*
 * Activity for one interstitial template that sizes a square card from screen width and fills it
 * from a native ad. onCreate runs layoutViews, which computes sizes, initializes the views,
 * applies the sizes, then renders. renderView writes text, chooses the click views, optionally
 * shows an extra creative view by click rate, binds the views through the base class, and attaches
 * either images or a media view. It relies on fields and hooks of InterstitialBaseView for the
 * views, ad data and control settings.
 */
package com.quatatix.vivatb.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatatix.vivacn.common.utils.ImageManager;
import com.quatatix.vivacn.common.utils.ResourceUtil;
import com.quatatix.vivatb.base.WMLogUtil;
import com.quatatix.vivatb.natives.WMViewBinder;
import com.quatatix.vivatb.utils.AdNetworkUtil;
import com.quatatix.vivatb.utils.BlurUtil;
import com.quatatix.vivatb.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class InterstitialView_4012001 extends InterstitialBaseView {

    /**
     * Pixel sizes derived from screen width, used to size the card and its square poster area.
     */
    private int layoutWidth;
    private int layoutHeight;


    /**
     * Sizes are computed first, then initViews runs before any view field is read. Rendering
     * follows only after every size is applied.
     */
    private void layoutViews() {
        // Dividing first truncates: for 1080 px this is 1080/5*4 = 864. If 16 dp were 48 px, the
        // height would be 864 - 48 = 816.
        layoutWidth = screenWidth / 5 * 4;
        layoutHeight = layoutWidth - UIUtils.dp2px(getActivityContext(), 16f);
        initViews();
        if (clickLayout != null) {
            ViewGroup.LayoutParams clickLayoutParams = clickLayout.getLayoutParams();
            if (clickLayoutParams != null) {
                clickLayoutParams.width = layoutWidth;
                clickLayout.setLayoutParams(clickLayoutParams);
            }
        }
        if (blurImage != null) {
            ViewGroup.LayoutParams blurImageLp = blurImage.getLayoutParams();
            if (blurImageLp != null) {
                blurImageLp.height = layoutHeight;
                blurImage.setLayoutParams(blurImageLp);
            }
        }
        if (adPostGroup != null) {
            ViewGroup.LayoutParams adPostViewLp = adPostGroup.getLayoutParams();
            if (adPostViewLp != null) {
                // The poster group and the shade below share one square side, so the shade covers
                // the poster exactly.
                adPostViewLp.width = layoutHeight;
                adPostViewLp.height = layoutHeight;
                adPostGroup.setLayoutParams(adPostViewLp);
            }
        }

        if (adBgShade != null) {
            ViewGroup.LayoutParams layoutParams = adBgShade.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = layoutHeight;
                layoutParams.height = layoutHeight;
                adBgShade.setLayoutParams(layoutParams);
            }
        }

        // These three run in this order after layout, and only when no earlier step threw.
        renderView();
        initExtraViews();
        onLayoutComplete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while laying out is only logged, so the activity stays open with whatever
        // had been set up.
        try {
            layoutViews();
        } catch (Exception e) {
            WMLogUtil.e("------interstitialView_4012001--onCreate " + e.getMessage());
        }
    }

    /**
     * The layout is found by resource name and inflated with no parent.
     */
    @Override
    public View createContentView(Context context) {
        return View.inflate(context, ResourceUtil.getLayoutId(context, "tobid_layout_interstitial_model_4012001"), null);
    }

    /**
     * Runs only when ad data is present; onRenderFinished is reached only then.
     */
    @Override
    public void renderView() {
        if (nativeAdData != null) {
            if (!TextUtils.isEmpty(nativeAdData.getTitle())) {
                adTitleText.setText(nativeAdData.getTitle());
            } else {
                adTitleText.setText("点开有惊喜");
            }
            if (!TextUtils.isEmpty(nativeAdData.getDesc())) {
                adDescText.setText(nativeAdData.getDesc());
            } else {
                adDescText.setText("听说点开它的人都交了好运!");
            }
            if (!TextUtils.isEmpty(nativeAdData.getCTAText())) {
                adCtaText.setText(nativeAdData.getCTAText());
            } else {
                adCtaText.setText("获取详情");
            }

            // A 0x0 layout collapses the ad logo for networks that this helper selects.
            if (AdNetworkUtil.shouldHideAdLogo(nativeAdData.getNetworkId())) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
                nativeAdData.setAdLogoParams(layoutParams);
            }

            // The icon view is made visible before its bitmap arrives. A failed load is ignored
            // and leaves it empty.
            if (!TextUtils.isEmpty(nativeAdData.getIconUrl())) {
                adIconImage.setVisibility(View.VISIBLE);
                ImageManager.with(getActivityContext()).getBitmap(nativeAdData.getIconUrl(), new ImageManager.BitmapLoadedListener() {
                    @Override
                    public void onBitmapLoadFailed() {
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (adIconImage != null) {
                                adIconImage.setImageBitmap(bitmap);
                            }
                            if (nativeAdData != null && nativeAdData.getAdPatternType() == 4) {
                                // This uses a smaller blur radius than the banner template. The
                                // backdrop is set only for pattern type 4.
                                Bitmap blurBitmap = BlurUtil.blur(getActivityContext(), bitmap, 5f);
                                if (blurImage != null) {
                                    blurImage.setImageBitmap(blurBitmap);
                                }
                            }
                        }
                    }
                });
            }

            // 设置响应点击区域
            final List<View> clickViews = new ArrayList<>();
            clickViews.add(adCtaText);
            ViewGroup clickView;
            // Full-card mode hides the shade and makes the whole card clickable. Otherwise only
            // the poster group and the CTA take clicks, and the visible shade absorbs other taps
            // with just a log.
            if (baseControl.getNativeEnableFullScreenClick() == 1) { // 整个卡片点击
                adBgShade.setVisibility(View.GONE);
                clickViews.add(clickLayout);
                clickView = clickLayout;
            } else {
                adBgShade.setVisibility(View.VISIBLE);
                clickViews.add(adPostGroup);
                clickView = adPostGroup;
                adBgShade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WMLogUtil.d("InterstitialBaseView", "--------adBgShade------click is not pass------------");
                    }
                });
            }

            final List<View> creativeViews = new ArrayList<>();
            creativeViews.add(adCtaText);
            // 误点率达到阈值时显示该视图，并作为创意点击区域
            int mistakeClickRate = nativeAdData.getMistake_click_rate();
            if (mistakeClickRate >= mistakeClickThreshold) {
                mistakeClickView.setVisibility(View.VISIBLE);
                creativeViews.add(mistakeClickView);
            } else {
                mistakeClickView.setVisibility(View.GONE);
            }

            int patternType = nativeAdData.getAdPatternType();
            WMLogUtil.d(WMLogUtil.TAG, "-------------patternType:" + patternType);
            final List<ImageView> imageViews = new ArrayList<>();
            // Pattern types 1 to 3 show the static poster image and make it clickable; all other
            // types show the media container.
            if (patternType == 1 || patternType == 2 || patternType == 3) {
                adPostImage.setVisibility(View.VISIBLE);
                adMediaLayout.setVisibility(View.GONE);
                clickViews.add(adPostImage);
                imageViews.add(adPostImage);

            } else {
                adPostImage.setVisibility(View.GONE);
                adMediaLayout.setVisibility(View.VISIBLE);
            }

            // Network id 22 gets a view binder that also maps the icon, and it is registered
            // before the views are bound.
            if (nativeAdData.getNetworkId() == 22) {
                WMViewBinder.Builder builder = new WMViewBinder.Builder(adView.getId())
                        .titleId(adTitleText.getId())
                        .descriptionTextId(adDescText.getId())
                        .callToActionId(adCtaText.getId())
                        .iconImageId(adIconImage.getId())
                        .mainImageId(adPostImage.getId())
                        .mediaViewIdId(adMediaLayout.getId())
                        .groupImage1Id(adPostImage.getId())
                        .groupImage2Id(adPostImage.getId())
                        .groupImage3Id(adPostImage.getId());
                WMViewBinder viewBinder = builder.build();
                nativeAdData.registerViewBidder(viewBinder);
            }

            // Binding goes through the base-class helper, which receives the chosen root, the
            // click list and the creative list.
            bindViewForInteraction(clickView, clickViews, creativeViews);

            // 如果图片栏存在，则绑定图片栏
            if (!imageViews.isEmpty()) {
                nativeAdData.bindImageViews(getActivityContext(), imageViews, 0);
            } else {
                // Only pattern type 4 gets a media binding. Types outside 1 to 4 get neither
                // images nor media.
                if (patternType == 4) {
                    adPostImage.setVisibility(View.GONE);
                    adMediaLayout.setVisibility(View.VISIBLE);
                    nativeAdData.bindMediaView(getActivityContext(), adMediaLayout);
                }
            }


            // Called last, after all text, click and media binding has been done.
            onRenderFinished();
        }
    }
}
