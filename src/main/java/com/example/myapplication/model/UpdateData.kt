/*
 * Carries app update details, decoded from JSON by kotlinx.serialization.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * The snake_case property names are the JSON keys, since none has a SerialName.
 */
@Serializable
class UpdateData(
    val version: String,    // 最新版本号
    val download_url: String, // APK下载链接
    val force_update: Boolean, // 是否强制更新
    val update_content: String  // 更新日志
)
