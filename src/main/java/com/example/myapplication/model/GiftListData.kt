package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 礼物列表数据模型
 */
@Serializable
data class GiftListData(
    val gifts: List<Gift>,
    val total: Int,
    val page: Int,
    val size: Int,
    @SerialName("total_pages") val totalPages: Int
)
