package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 应用更新信息
 */
@Serializable
class AppUpdateInfo(
    val code: Int,
    val msg: String,
    val data: UpdateData? = null,
    val list: UpdateData? = null
)
