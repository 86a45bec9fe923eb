/*
 * Decodes a banner whose title and image can arrive under different JSON keys, each defaulting to
 * empty, and resolves them into one title and one image URL.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails without it but tolerates any missing alternate key.
 */
@Serializable
data class Banner(
    val id: String,
    @SerialName("title") val titleFromTitle: String = "",
    @SerialName("name") val titleFromName: String = "",
    @SerialName("image") val imageUrlFromImage: String = "",
    @SerialName("pic") val imageUrlFromPic: String = "",
    @SerialName("cover") val imageUrlFromCover: String = "",
    @SerialName("image_url") val imageUrlFromImageUrl: String = "",
    @SerialName("url") val linkUrl: String = ""
) {
    /**
     * Getter-only properties have no backing field, so they are not serialized.
     */
    val title: String
        get() = when {
            titleFromTitle.isNotEmpty() -> titleFromTitle
            titleFromName.isNotEmpty() -> titleFromName
            else -> ""
        }

    val imageUrl: String
        get() = when {
            // The first non-empty key wins. For example, with both image and cover set, image is
            // used.
            imageUrlFromImage.isNotEmpty() -> imageUrlFromImage
            imageUrlFromPic.isNotEmpty() -> imageUrlFromPic
            imageUrlFromCover.isNotEmpty() -> imageUrlFromCover
            imageUrlFromImageUrl.isNotEmpty() -> imageUrlFromImageUrl
            else -> ""
        }
}
