package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 漫画数据模型
 */
@Serializable
data class Comic(
    val id: String,
    val name: String,
    val yname: String = "",
    @SerialName("pic")
    val coverImage: String,
    @SerialName("cid")
    val categoryId: String = "",
    val hits: String = "",
    val sid: String = "",
    @SerialName("nums")
    val chapterCount: String = "",
    @SerialName("addtime")
    val addTime: String = "",
    @SerialName("uptime")
    val updateTime: String = "",
    val author: String = "",
    val content: String = "",
    @SerialName("latest_chapter")
    val latestChapter: ComicChapter? = null
)
