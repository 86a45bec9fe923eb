/*
 * Pins down what ObjectGraphScorer returns for small hand-built graphs whose prices sit behind
 * private fields and Bridge implementations. Each test scores a graph for the slot named "slot"
 * with a fresh FieldPath and checks the Double in first and, where given, the label in second. The
 * tests cover prices inside lists, a Status field that comes before the path to the price, a
 * loader set through a var, and ads that belong to another slot.
 */
package com.quatatix.gromore

import android.content.Context
import com.bykv.vk.openvk.api.proto.Bridge
import com.bytedance.msdk.base.SlotAd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObjectGraphScorerTest {
    class PricedAd(private val price: Double) : Bridge
    class Loader(private val loaded: List<Any>, private val waiting: List<Any>?, private val failed: List<Any>?)
    class Slot(private val loader: Loader)
    class Mediation(private val slot: Slot) : Bridge
    class AdHolder(private val bridge: Bridge)
    class Status(private val error: String?)
    class Listing(private val status: Status, private val slot: Slot) : Bridge
    /**
     * context is a plain constructor parameter, not a field, so loader is the only field, and it
     * is set after construction.
     */
    class AdPanel(context: Context) { var loader: Loader? = null }
    class PanelHolder(private val panel: AdPanel)
    class DeepListing(private val status: Status, private val holder: PanelHolder) : Bridge
    class Offers(private val first: SlotAd, private val second: SlotAd)
    class Offering(private val offers: Offers) : Bridge

    @Test
    fun scoresTheDoubleOfTheAdHeldBehindTheBridge() {
        // loaded holds 3.5 and 12.25, waiting holds 1.0 and failed is null, so the scorer must
        // also get past a null list without throwing.
        val holder = AdHolder(Mediation(Slot(Loader(listOf(PricedAd(3.5), PricedAd(12.25)), listOf(PricedAd(1.0)), null))))

        val score = ObjectGraphScorer().scoreObject(holder, "slot", FieldPath())

        assertEquals(12.25, score.first, 0.0)
        assertEquals("adn", score.second)
    }

    @Test
    fun scoresTheFieldThatFollowsAFieldWithAValue() {
        val listing = AdHolder(Listing(Status(null), Slot(Loader(listOf(PricedAd(3.5), PricedAd(12.25)), null, null))))
        val panel = AdPanel(RuntimeEnvironment.getApplication()).apply { loader = Loader(listOf(PricedAd(12.25)), null, null) }
        val deep = AdHolder(DeepListing(Status(null), PanelHolder(panel)))

        val score = ObjectGraphScorer().scoreObject(listing, "slot", FieldPath())
        // The deeper graph, where the loader sits in AdPanel under PanelHolder, goes through
        // scoreObjectDeep; both calls must still reach 12.25.
        val deepScore = ObjectGraphScorer().scoreObjectDeep(deep, "slot", FieldPath())

        assertEquals(12.25, score.first, 0.0)
        assertEquals("adn", score.second)
        assertEquals(12.25, deepScore.first, 0.0)
        assertEquals("adn", deepScore.second)
    }

    @Test
    fun scoresOnlyTheAdsOfTheGivenSlot() {
        // Each pair puts a "slot" ad at 2.0 and an "other" ad at 9.0; swapping their order checks
        // that position does not decide, and the higher 9.0 is still skipped.
        val otherFirst = AdHolder(Offering(Offers(SlotAd("other", 9.0), SlotAd("slot", 2.0))))
        val otherSecond = AdHolder(Offering(Offers(SlotAd("slot", 2.0), SlotAd("other", 9.0))))

        assertEquals(2.0, ObjectGraphScorer().scoreObject(otherFirst, "slot", FieldPath()).first, 0.0)
        assertEquals(2.0, ObjectGraphScorer().scoreObject(otherSecond, "slot", FieldPath()).first, 0.0)
    }
}
