// Plain stand-in for the ad SDK (no real ads), only the members called. Written from the callers in com.quatatix.
package com.quatatix.vivatb.natives;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * One native ad. The data comes from a subclass (a network adapter, or a test); here every getter
 * answers "nothing" and, with no network behind it, binding views registers no clicks or images.
 */
public abstract class WMNativeAdData {

    public int getNetworkId() {
        return 0;
    }

    public String getTitle() {
        return null;
    }

    public String getDesc() {
        return null;
    }

    public String getCTAText() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public Bitmap getAdLogo() {
        return null;
    }

    public int getAdPatternType() {
        return 0;
    }

    public List<WMImage> getImageList() {
        return null;
    }

    public int getMistake_click_rate() {
        return 0;
    }

    public void setVideoMute(boolean mute) {
    }

    public void setAdLogoParams(FrameLayout.LayoutParams params) {
    }

    public void registerViewBidder(WMViewBinder viewBinder) {
    }

    public void bindViewForInteraction(Context context, ViewGroup view, List<View> clickViews, List<View> creativeViews, View closeView) {
    }

    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImageRes) {
    }

    public void bindMediaView(Context context, ViewGroup mediaLayout) {
    }
}
