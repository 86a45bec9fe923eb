/*
 * Used as a test fixture. compareTo looks only at price, so two SlotAds with different slot ids
 * but equal prices compare as 0.
 */
package com.bytedance.msdk.base

import com.bykv.vk.openvk.api.proto.Bridge

/** An ad as the host ad SDK keeps it (its package is the one ObjectGraphScorer looks for): slot id and price. */
class SlotAd(private val slotId: String, private val price: Double) : Bridge, Comparable<SlotAd> {
    override fun compareTo(other: SlotAd) = price.compareTo(other.price)
}
