/*
 * Checks both sides of NewInterstitialAd: show turns a new-interstitial ad unit into an AdActivity
 * start that carries its uuid and creative type, while an ad unit without material is refused both
 * by the static check and by canShow.
 */
package com.quatatix.vivask.newInterstitial

import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.quatatix.vivask.SdkContext
import com.quatatix.vivask.base.common.AdActivity
import com.quatatix.vivask.base.common.AdSessionContext
import com.quatatix.vivask.base.common.CreativeType
import com.quatatix.vivask.base.models.BaseAdUnit
import com.quatatix.vivask.base.models.rtb.MaterialMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewInterstitialAdTest {
    @Test
    fun showStartsAdActivityForTheAd() {
        val app = RuntimeEnvironment.getApplication()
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
        // This test is in NewInterstitialAd's own package, so it can call the protected
        // constructor that AdTemplatesExample reaches only through an anonymous subclass.
        val ad = NewInterstitialAd(AdSessionContext())

        ad.show(adUnit, Bundle())

        // Robolectric records the start instead of running AdActivity; nextStartedActivity hands
        // back that intent.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AdActivity::class.java.name, started.component!!.className)
        assertEquals("ad-42", started.getStringExtra(AdActivity.EXTRA_UUID))
        // The material's CreativeTypeNewInterstitial value is expected to come back in this extra
        // as new_interstitial.
        assertEquals("new_interstitial", started.getStringExtra(AdActivity.EXTRA_CREATIVE_TYPE))
    }

    @Test
    fun anAdWithoutMaterialIsNoNewInterstitial() {
        val adUnit = object : BaseAdUnit() {
            // Only getUuid is overridden, so getMaterial keeps BaseAdUnit's own result.
            override fun getUuid() = "ad-43"
        }

        assertFalse(NewInterstitialAd.isNewInterstitialAd(adUnit))
        // A null ad unit must also give false rather than throw.
        assertFalse(NewInterstitialAd.isNewInterstitialAd(null))
        assertFalse(NewInterstitialAd(AdSessionContext()).canShow(adUnit))
    }
}
