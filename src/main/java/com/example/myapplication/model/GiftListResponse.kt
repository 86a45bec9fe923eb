package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 礼物列表响应数据模型
 * 同时包含list和data字段
 */
@Serializable
data class GiftListResponse(
    val code: Int,
    val msg: String,
    val list: GiftListData,
    val data: GiftListData
)
