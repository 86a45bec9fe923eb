package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chapters arrive under "list", or under "data.chapters".
 */
@Serializable
data class ComicChapterResponse(
    val code: Int,
    val msg: String,
    @SerialName("list")
    val chapters: List<ComicChapter> = emptyList(),
    val data: ComicChapterData? = null
)
