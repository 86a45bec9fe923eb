/*
 * Models one serializable comic chapter, giving the JSON keys addtime, chapter_order and cover
 * camel-case property names.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComicChapter(
    val id: String,
    val name: String,
    @SerialName("addtime") val addTime: String,
    @SerialName("chapter_order") val chapterOrder: String = "",
    val xid: String = "",
    @SerialName("cover") val coverImage: String = ""
)
