package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 激励视频配置接口返回数据体
 */
@Serializable
data class RewardedAdConfig(
    @SerialName("max_views_per_day") val maxViewsPerDay: Int,
    @SerialName("cooldown_time") val cooldownTime: Int,
    @SerialName("ad_unit_id") val adUnitId: String
)
