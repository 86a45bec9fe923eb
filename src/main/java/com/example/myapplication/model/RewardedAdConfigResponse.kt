package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 激励视频配置接口返回完整响应
 */
@Serializable
data class RewardedAdConfigResponse(
    val code: Int,
    val msg: String,
    @SerialName("list") val config: RewardedAdConfig
)
