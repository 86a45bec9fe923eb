package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 章节列表响应：章节在 "list"，也可能只在 "data.chapters"
 */
@Serializable
data class ComicChapterResponse(
    val code: Int,
    val msg: String,
    @SerialName("list")
    val chapters: List<ComicChapter> = emptyList(),
    val data: ComicChapterData? = null
)
