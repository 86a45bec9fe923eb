/*
 * Lays out and fills a fixed banner template from a native ad. The constructor turns the requested
 * dp size into pixels and sizes the click area and a poster box to fit. It then picks the
 * ad-source logo and, for two network ids, sets video mute. renderView() later writes text,
 * decides which views take clicks, hands them to the ad data for binding, and loads bitmaps that
 * are blurred into the background image. It reads the views and the shared nativeAdData and
 * baseControl from BannerBaseView.
 */
package com.quatatix.vivatb.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatatix.vivacn.common.utils.ImageManager;
import com.quatatix.vivacn.common.utils.ResourceUtil;
import com.quatatix.vivatb.base.WMLogUtil;
import com.quatatix.vivatb.natives.WMImage;
import com.quatatix.vivatb.natives.WMViewBinder;
import com.quatatix.vivatb.utils.AdNetworkUtil;
import com.quatatix.vivatb.utils.BlurUtil;

import java.util.ArrayList;
import java.util.List;

public class BannerView_7002001 extends BannerBaseView {

    /**
     * All four sizes are in pixels. The banner size comes from the dp arguments, and the poster
     * size is derived from the banner width.
     */
    private int bannerWidth;
    private int bannerHeight;
    private int adPostWidth;
    private int adPostHeight;


    public BannerView_7002001(Context context, int bannerWidth, int bannerHeight,BaseViewControl viewControl) {
        super(context,viewControl);
        WMLogUtil.i("--------------BannerView_7002001-------------" + bannerWidth + ":" + bannerHeight);
        // A width of zero or less means full screen width.
        if (bannerWidth > 0) {
            this.bannerWidth = dp2px(context, bannerWidth);
        } else {
            this.bannerWidth = screenWidth;
        }
        if (bannerHeight > 0) {
            this.bannerHeight = dp2px(context, bannerHeight);
        } else {
            // The default height keeps a 320:50 ratio to screen width; for example, a 1080 px
            // screen gives 1080*50/320 = 168 px after integer division.
            this.bannerHeight = screenWidth * 50 / 320;
        }
        // The banner width loses 20 dp and is split into quarters. If 20 dp were 60 px on a 1080
        // px banner, this gives (1080-60)/4 = 255 px.
        adPostWidth = (this.bannerWidth - dp2px(context, 20)) / 4;
        // A 16:9 box: 255*9/16 = 143 px with truncation.
        adPostHeight = adPostWidth * 9 / 16;

        // Layout params are changed only when the inflated view already has them; otherwise the
        // sizes from the layout file stay.
        ViewGroup.LayoutParams clickLayoutParams = clickLayout.getLayoutParams();
        if (clickLayoutParams != null) {
            clickLayoutParams.width = this.bannerWidth;
            clickLayoutParams.height = this.bannerHeight;
            clickLayout.setLayoutParams(clickLayoutParams);
        }
        ViewGroup.LayoutParams adPostViewLp = adPostGroup.getLayoutParams();
        if (adPostViewLp != null) {
            adPostViewLp.width = this.adPostWidth;
            adPostViewLp.height = this.adPostHeight;
            adPostGroup.setLayoutParams(adPostViewLp);
        }
        // The poster group's parent gets the same size, so the container does not stretch past the
        // poster box.
        View parent = (View) adPostGroup.getParent();
        if (parent != null) {
            ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
            parentLayoutParams.width = this.adPostWidth;
            parentLayoutParams.height = this.adPostHeight;
            parent.setLayoutParams(parentLayoutParams);
        }
        // This runs in the constructor, so the logo is set before render() is ever called.
        loadAdLogo();
    }

    /**
     * Every failure here, including a failed resource lookup, is caught and printed, so a missing
     * logo never stops the banner from being built.
     */
    private void loadAdLogo() {
        try {
            if (nativeAdData.getNetworkId() == 1 || nativeAdData.getNetworkId() == 21) { // mtg 和 百度
                // 根据是否设置静音视频进行配置
                if (baseControl.getAutoPlayMuted() != 1) {// 有声
                    nativeAdData.setVideoMute(false);
                } else {// 静音
                    nativeAdData.setVideoMute(true);
                }
            }
            // Each case resolves a drawable by name at runtime. Ids 13 and 22 share one logo, 19
            // and 45 share another, and unlisted ids fall to the default.
            switch (nativeAdData.getNetworkId()) {
                case 1:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_mtg"));
                    break;
                case 21:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_bd"));
                    break;
                case 19:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_ks"));
                    break;
                case 16:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_ylh"));
                    break;
                case 22:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_tt"));
                    break;
                case 13:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_tt"));
                    break;
                case 29:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_tap"));
                    break;
                case 28:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_qm_fff"));
                    break;
                case 42:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_bayes_fff"));
                    break;
                case 41:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_octopus_fff"));
                    break;
                case 999: {
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_adx"));
                    break;
                }
                // This id takes its logo bitmap from the ad data instead of a packaged resource.
                // With no bitmap, the logo is hidden and only the AD label is shown.
                case 998: {
                    Bitmap bitmap = nativeAdData.getAdLogo();
                    if (bitmap != null) {
                        adLogoImage.setImageBitmap(bitmap);
                    } else {
                        adLogoImage.setVisibility(View.GONE);
                    }
                    // 设置AD
                    if (adLabelView != null) {
                        adLabelView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 45: {
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_ks"));
                    break;
                }
                default:
                    adLogoImage.setImageResource(ResourceUtil.getDrawableId(context, "tobid_image_ad_logo_sg"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The layout is found by resource name, so the name must match a layout packaged with the app.
     */
    @Override
    public int getLayoutId(Context context) {
        return ResourceUtil.getLayoutId(context, "tobid_layout_banner_model_7002001");
    }


    /**
     * Does nothing when there is no ad data. Otherwise the order matters: text, click setup,
     * optional view binder, interaction binding, then image or media binding, then background
     * blur.
     */
    @Override
    public void renderView() {
        if (nativeAdData != null) {

            // An empty title, description or call-to-action is replaced with fixed placeholder
            // text, so the text views are never left blank.
            if (!TextUtils.isEmpty(nativeAdData.getTitle())) {
                adTittleText.setText(nativeAdData.getTitle());
            } else {
                adTittleText.setText("点开有惊喜");
            }
            if (!TextUtils.isEmpty(nativeAdData.getDesc())) {
                adDescText.setText(nativeAdData.getDesc());
            } else {
                adDescText.setText("听说点开它的人都交了好运!");
            }
            if (!TextUtils.isEmpty(nativeAdData.getCTAText())) {
                adCtaText.setText(nativeAdData.getCTAText());
            } else {
                adCtaText.setText("查看详情");
            }

            // A 0x0 layout collapses the ad logo for networks that this helper selects.
            if (AdNetworkUtil.shouldHideAdLogo(nativeAdData.getNetworkId())) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
                nativeAdData.setAdLogoParams(layoutParams);
            }

            // The icon is loaded asynchronously. Its blur is used only for pattern type 4, where
            // no poster image is shown.
            if (!TextUtils.isEmpty(nativeAdData.getIconUrl())) {
                ImageManager.with(context).getBitmap(nativeAdData.getIconUrl(), new ImageManager.BitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        WMLogUtil.d("BannerBaseView", "--------blurImage------onBitmapLoaded------getIconUrl------");
                        if (nativeAdData != null) {
                            if (nativeAdData.getAdPatternType() == 4) {
                                Bitmap blurBitmap = BlurUtil.blur(context, bitmap, 25f);
                                blurImage.setImageBitmap(blurBitmap);
                            }
                        }
                    }

                    @Override
                    public void onBitmapLoadFailed() {
                        WMLogUtil.d("BannerBaseView", "--------blurImage------onBitmapLoadFailed------getIconUrl------");
                    }
                });
            }

            // 设置响应点击区域
            final List<View> clickViews = new ArrayList<>();
            // The call-to-action text is always both clickable and a creative view, whichever
            // click mode is chosen.
            clickViews.add(adCtaText);
            ViewGroup clickView;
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
                        WMLogUtil.d("BannerBaseView", "--------adBgShade------click is not pass------------");
                    }
                });
            }

            // creativeViews and clickViews are separate lists: clickViews grows with the card or
            // poster and the image, while creativeViews holds only the CTA here.
            final List<View> creativeViews = new ArrayList<>();
            creativeViews.add(adCtaText);

            int patternType = nativeAdData.getAdPatternType();
            final List<ImageView> imageViews = new ArrayList<>();
            // Pattern types 1 to 3 show the static poster image, which then both takes clicks and
            // gets the ad image. Every other type shows the media container instead.
            if (patternType == 1 || patternType == 2 || patternType == 3) {
                adPostImage.setVisibility(View.VISIBLE);
                adMediaLayout.setVisibility(View.GONE);

                clickViews.add(adPostImage);
                imageViews.add(adPostImage);

            } else {
                adPostImage.setVisibility(View.GONE);
                adMediaLayout.setVisibility(View.VISIBLE);
            }

            // For network id 22, the view binder is registered before bindViewForInteraction, so
            // it is already in place when the views are bound. The three group image slots all
            // point at the same poster view.
            if (nativeAdData.getNetworkId() == 22) {
                WMViewBinder.Builder builder = new WMViewBinder.Builder(adView.getId())
                        .titleId(adTittleText.getId())
                        .descriptionTextId(adDescText.getId())
                        .callToActionId(adCtaText.getId())
                        .mainImageId(adPostImage.getId())
                        .mediaViewIdId(adMediaLayout.getId())
                        .groupImage1Id(adPostImage.getId())
                        .groupImage2Id(adPostImage.getId())
                        .groupImage3Id(adPostImage.getId());
                WMViewBinder viewBinder = builder.build();
                nativeAdData.registerViewBidder(viewBinder);
            }

            // The last argument is null, so no extra list of views is passed.
            nativeAdData.bindViewForInteraction(context, clickView, clickViews, creativeViews, null);

            // imageViews is non-empty only for pattern types 1 to 3, so image binding and media
            // binding never both run.
            if (!imageViews.isEmpty()) {
                nativeAdData.bindImageViews(context, imageViews, 0);
            } else {
                // Types other than 1 to 4 get neither an image nor a media binding and keep the
                // empty media container visible.
                if (patternType == 4) {
                    adPostImage.setVisibility(View.GONE);
                    adMediaLayout.setVisibility(View.VISIBLE);
                    // These raw values are pixels, because layout params hold pixel sizes; the
                    // media container becomes 300x200 px for that network.
                    if (nativeAdData.getNetworkId() == 42) {
                        adMediaLayout.getLayoutParams().height = 200;
                        adMediaLayout.getLayoutParams().width = 300;
                    }
                    nativeAdData.bindMediaView(context, adMediaLayout);
                }
            }
            // Only the first image of the list is used, and only as a blurred backdrop. Both this
            // callback and the icon callback write blurImage, so for pattern type 4 whichever load
            // finishes last wins.
            if (nativeAdData.getImageList() != null && nativeAdData.getImageList().size() > 0) {
                WMImage adImage = nativeAdData.getImageList().get(0);
                if (adImage != null && !TextUtils.isEmpty(adImage.getImageUrl())) {
                    ImageManager.with(context).getBitmap(adImage.getImageUrl(), new ImageManager.BitmapLoadedListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            WMLogUtil.d("BannerBaseView", "--------blurImage------onBitmapLoaded------------: " + bitmap);
                            if (bitmap != null) {
                                Bitmap blurBitmap = BlurUtil.blur(context, bitmap, 25f);
                                if (blurImage != null) {
                                    blurImage.setImageBitmap(blurBitmap);
                                }
                            }
                        }

                        @Override
                        public void onBitmapLoadFailed() {
                            WMLogUtil.d("BannerBaseView", "--------blurImage------onBitmapLoadFailed------------");
                        }
                    });
                }
            }

        }
    }
}
