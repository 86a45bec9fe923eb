/*
 * Shows template 4012001 through InterstitialViewManager and checks that the activity it starts
 * fills its title, description and call-to-action text from the native data and shows its post
 * image.
 */
package com.quatatix.vivatb.widget

import android.app.Activity
import com.quatatix.vivatb.base.WMAdapterError
import com.quatatix.vivatb.natives.WMNativeAdData
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialViewManagerTest {
    @Test
    fun showsTemplate4012001WithItsViewsFilled() {
        // setup() takes the host through create, start and resume before the manager starts the
        // interstitial from it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val data = object : WMNativeAdData() {
            override fun getTitle() = "新番上线"
            override fun getDesc() = "首话免费看"
            override fun getCTAText() = "去看看"
            override fun getAdPatternType() = 2
        }
        val listener = object : ViewInteractionListener {
            override fun onAdShowError(error: WMAdapterError) = fail("$error")
        }
        val manager = InterstitialViewManager(host, data, mapOf<String, Any>("nativeTemplateId" to "4012001"), listener)
        manager.setTips("关闭后继续阅读")
        manager.show()

        // Robolectric records the start without creating the activity, so the intent is taken from
        // the host's shadow.
        val intent = shadowOf(host).nextStartedActivity
        // Building from that intent gives the activity whatever show put in it; setup() runs
        // create, start and resume, and the views are checked only after that.
        val shown = Robolectric.buildActivity(InterstitialView_4012001::class.java, intent).setup().get()
        assertEquals("新番上线", shown.adTitleText.text.toString())
        assertEquals("首话免费看", shown.adDescText.text.toString())
        assertEquals("去看看", shown.adCtaText.text.toString())
        // The data gives pattern type 2, and the test expects the post image to be visible for it.
        assertEquals(android.view.View.VISIBLE, shown.adPostImage.visibility)
    }
}
