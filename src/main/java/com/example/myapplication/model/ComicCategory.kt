package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 漫画分类
 */
@Serializable
data class ComicCategory(
    val id: String,
    val name: String,
    @SerialName("pid") val parentId: String = "",
    val hits: String = ""
)
