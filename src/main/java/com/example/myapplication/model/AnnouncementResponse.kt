/*
 * Serializable reply holding code and msg, plus an optional announcement list, single data item
 * and message, each null when missing.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementResponse(
    val code: Int,
    val msg: String,
    val list: List<Announcement>? = null,
    val data: Announcement? = null,
    val message: String? = null
)
