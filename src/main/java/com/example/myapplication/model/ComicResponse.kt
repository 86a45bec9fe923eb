package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires "list", but "data" may be absent or null.
 */
@Serializable
data class ComicResponse(
    val code: Int, // 状态码
    val msg: String, // 消息
    @SerialName("list") // 使用 SerialName 指定 JSON 字段名称
    val comicList: List<Comic>, // 漫画列表
    val data: ComicData? = null, // 可空，缺省为 null
)
