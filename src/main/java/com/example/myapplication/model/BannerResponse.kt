/*
 * Holds a decoded banner reply with a status code, a message and a banner list that may sit under
 * any of three JSON keys.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so a reply that lacks some of these keys still decodes.
 */
@Serializable
data class BannerResponse(
    val code: Int,
    val msg: String,
    @SerialName("list") val bannersFromList: List<Banner> = emptyList(),
    @SerialName("banner") val bannersFromBanner: List<Banner> = emptyList(),
    @SerialName("banners") val bannersFromBanners: List<Banner> = emptyList()
) {
    // The banners may arrive under any of three keys; the first non-empty one wins.
    fun getBanners(): List<Banner> {
        return when {
            bannersFromList.isNotEmpty() -> bannersFromList
            bannersFromBanner.isNotEmpty() -> bannersFromBanner
            bannersFromBanners.isNotEmpty() -> bannersFromBanners
            else -> emptyList()
        }
    }
}
