/*
 * Renders template 7002001 from fixed native ad data and checks that the title, description and
 * call-to-action text reach the banner's views.
 */
package com.quatatix.vivatb.widget

import org.robolectric.RuntimeEnvironment
import com.quatatix.vivatb.base.WMAdapterError
import com.quatatix.vivatb.natives.WMNativeAdData
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerViewManagerTest {
    @Test
    fun rendersTemplate7002001FromNativeAdData() {
        val data = object : WMNativeAdData() {
            override fun getTitle() = "限时连载"
            override fun getDesc() = "每天更新新章节"
            override fun getCTAText() = "立即阅读"
            override fun getAdPatternType() = 1
        }
        var rendered: BannerBaseView? = null
        val listener = object : BannerViewInteractionListener {
            // fail throws AssertionError from inside the callback, so either error report ends the
            // test at once.
            override fun onAdShowError(error: WMAdapterError) = fail("$error")
            override fun onAdRenderError(error: WMAdapterError) = fail("$error")
            override fun onAdRenderSuccess(bannerView: BannerBaseView) { rendered = bannerView }
        }

        // rendered is read right after this call, so render is expected to call back before it
        // returns.
        BannerViewManager(RuntimeEnvironment.getApplication(), 0, 0, data,
            mapOf<String, Any>("nativeTemplateId" to "7002001"), listener).render()

        // rendered!! throws NullPointerException if no success callback arrived.
        val view = rendered!!
        assertEquals("限时连载", view.adTittleText.text.toString())
        assertEquals("每天更新新章节", view.adDescText.text.toString())
        assertEquals("立即阅读", view.adCtaText.text.toString())
    }
}
