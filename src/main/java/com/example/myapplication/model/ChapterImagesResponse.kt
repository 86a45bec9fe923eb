/*
 * Decodes a reply carrying a status code, a message and the chapter's image entries under the JSON
 * key list.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChapterImagesResponse(
    val code: Int,
    val msg: String,
    @SerialName("list") val chapterImages: List<ChapterImage>
)
