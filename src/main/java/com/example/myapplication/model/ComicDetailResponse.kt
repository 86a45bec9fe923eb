/*
 * Decodes a comic detail reply, mapping both JSON keys "list" and "data" to ComicDetail.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither detail field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class ComicDetailResponse(
    val code: Int,
    val msg: String,
    @SerialName("list")
    val comicDetail: ComicDetail,
    @SerialName("data") // 使用 SerialName 指定别名
    val comicData: ComicDetail, // 与 comicDetail 类型相同
)
