package com.quatatix.gromore

import com.bykv.vk.openvk.api.proto.Bridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectGraphScorerTest {
    class PricedAd(private val price: Double) : Bridge
    class Loader(private val loaded: List<Any>, private val waiting: List<Any>?, private val failed: List<Any>?)
    class Slot(private val loader: Loader)
    class Mediation(private val slot: Slot) : Bridge
    class AdHolder(private val bridge: Bridge)

    @Test
    fun scoresTheDoubleOfTheAdHeldBehindTheBridge() {
        val holder = AdHolder(Mediation(Slot(Loader(listOf(PricedAd(3.5), PricedAd(12.25)), listOf(PricedAd(1.0)), null))))

        val score = ObjectGraphScorer().scoreObject(holder, "slot", FieldPath())

        assertEquals(12.25, score.first, 0.0)
        assertEquals("adn", score.second)
    }
}
