/*
 * Drives each template class the way a host would and leaves the results on disk and stdout. The
 * banner manager hands its view back only through the listener, so render must succeed before the
 * view is measured at screen width, laid out and drawn. The interstitial manager only asks for an
 * activity start, so the example takes that intent from the host's shadow and builds the activity
 * itself before drawing its window. SdkContext.init comes before NewInterstitialAd.show, and the
 * scorer fills a FieldPath that is printed afterwards.
 */
package com.quatatix.gromore

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.bykv.vk.openvk.api.proto.Bridge
import com.quatatix.vivask.SdkContext
import com.quatatix.vivask.base.common.AdActivity
import com.quatatix.vivask.base.common.AdSessionContext
import com.quatatix.vivask.base.common.CreativeType
import com.quatatix.vivask.base.models.BaseAdUnit
import com.quatatix.vivask.base.models.rtb.MaterialMeta
import com.quatatix.vivask.newInterstitial.NewInterstitialAd
import com.quatatix.vivatb.base.WMAdapterError
import com.quatatix.vivatb.natives.WMNativeAdData
import com.quatatix.vivatb.widget.BannerBaseView
import com.quatatix.vivatb.widget.BannerViewInteractionListener
import com.quatatix.vivatb.widget.BannerViewManager
import com.quatatix.vivatb.widget.InterstitialViewManager
import com.quatatix.vivatb.widget.InterstitialView_4012001
import com.quatatix.vivatb.widget.ViewInteractionListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: README's example of the ad template code under com.quatatix. It does the host ad SDK's part
 * (the SDK is not here) and no more: renders a 7002001 banner from native ad data it makes (target/ad-banner.png),
 * shows the 4012001 interstitial (target/ad-interstitial.png), shows a NewInterstitialAd and prints the activity
 * it starts, and scores a small object graph. It sits in com.quatatix.gromore because the scorer's entry point is
 * package-private there. Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AdTemplatesExample {
    /**
     * These fields are private and nothing in this file reads them, so the printed 12.25 can only
     * come out of them through reflection.
     */
    class PricedAd(private val price: Double) : Bridge
    class Loader(private val loaded: List<Any>, private val waiting: List<Any>?, private val failed: List<Any>?)
    class Slot(private val loader: Loader)
    class Mediation(private val slot: Slot) : Bridge
    class AdHolder(private val bridge: Bridge)

    /**
     * Only the four getters the templates fill from are overridden; every other getter keeps
     * WMNativeAdData's own result.
     */
    private fun nativeAd(title: String, desc: String, cta: String, pattern: Int) = object : WMNativeAdData() {
        override fun getTitle() = title
        override fun getDesc() = desc
        override fun getCTAText() = cta
        override fun getAdPatternType() = pattern
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Wraps a template id in the single-entry map both managers take, under the key
        // nativeTemplateId.
        val template = { id: String -> mapOf<String, Any>("nativeTemplateId" to id) }

        // Set only by onAdRenderSuccess; the error callbacks just print, so a failed render leaves
        // it null.
        var banner: BannerBaseView? = null
        BannerViewManager(app, 0, 0, nativeAd("限时连载", "每天更新新章节", "立即阅读", 1), template("7002001"),
            object : BannerViewInteractionListener {
                override fun onAdShowError(error: WMAdapterError) = println("banner error $error")
                override fun onAdRenderError(error: WMAdapterError) = println("banner error $error")
                override fun onAdRenderSuccess(bannerView: BannerBaseView) { banner = bannerView }
            }).render()
        // banner!! assumes render called onAdRenderSuccess before returning; otherwise this line
        // throws NullPointerException.
        val view = banner!! // laid out at the screen's width, as in a host's container
        // With w360dp at xhdpi (density 2), widthPixels is 720, so the width is fixed at 720 px
        // while UNSPECIFIED lets the banner pick its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(app.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // Without layout, width and height stay 0, and Bitmap.createBitmap in save rejects a zero
        // size.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        save(view, "target/ad-banner.png")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = InterstitialViewManager(host, nativeAd("新番上线", "首话免费看", "去看看", 2), template("4012001"),
            object : ViewInteractionListener {
                override fun onAdShowError(error: WMAdapterError) = println("interstitial error $error")
            })
        manager.setTips("关闭后继续阅读")
        manager.show()
        // Robolectric only records the start, so the activity is built here from that intent and
        // gets whatever extras show put in it; nextStartedActivity also removes the intent from
        // the host's queue.
        val shown = Robolectric.buildActivity(InterstitialView_4012001::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Runs anything still queued on the main looper so the drawn window reflects it.
        shadowOf(Looper.getMainLooper()).idle()
        save(shown.window.decorView, "target/ad-interstitial.png")

        SdkContext.init(app)
        val material = MaterialMeta().apply {
            creative_type = CreativeType.CreativeTypeNewInterstitial.value
            template_id = 7
        }
        val adUnit = object : BaseAdUnit() {
            override fun getMaterial() = material
            override fun getUuid() = "ad-42"
            override fun getAdslot_id() = "slot-1"
        }
        object : NewInterstitialAd(AdSessionContext()) {}.show(adUnit, Bundle()) // its constructor is protected
        // NewInterstitialAdTest expects this intent to name AdActivity and to carry uuid ad-42 and
        // creative type new_interstitial.
        val started = shadowOf(app).nextStartedActivity
        println("new interstitial starts ${started.component!!.className} " +
            "(uuid ${started.getStringExtra(AdActivity.EXTRA_UUID)}, ${started.getStringExtra(AdActivity.EXTRA_CREATIVE_TYPE)})")

        // Same graph as in ObjectGraphScorerTest, which expects 12.25 with the label adn for slot
        // "slot".
        val holder = AdHolder(Mediation(Slot(Loader(listOf(PricedAd(3.5), PricedAd(12.25)), listOf(PricedAd(1.0)), null))))
        // Handed to scoreObject and read only after it returns, so the printed path is whatever
        // the scorer left in it.
        val fieldPath = FieldPath()
        val score = ObjectGraphScorer().scoreObject(holder, "slot", fieldPath)
        println("score ${score.first} from ${score.second}, field path " +
            fieldPath.path.joinToString(" > ") { it.fieldName + (it.index?.let { i -> "[$i]" } ?: "") })
    }

    /**
     * Draws the laid-out view into an ARGB_8888 bitmap and writes a PNG; the path is relative to
     * the working directory, and a missing target folder makes the output stream throw
     * FileNotFoundException.
     */
    private fun save(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $path (${view.width}x${view.height})")
    }
}
