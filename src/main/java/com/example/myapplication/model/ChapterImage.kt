/*
 * Holds one decoded chapter image entry; SerialName maps short JSON keys to readable names, and
 * every field, width and height included, stays a string.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChapterImage(
    val id: String,
    @SerialName("cid") val chapterId: String,
    @SerialName("mid") val comicId: String,
    @SerialName("xid") val imageIndex: String,
    @SerialName("img") val imageUrl: String,
    val width: String,
    val height: String
)
