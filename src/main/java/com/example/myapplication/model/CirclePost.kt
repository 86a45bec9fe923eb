/*
 * Holds one post decoded by kotlinx.serialization from JSON with snake_case keys, and passed
 * between Android components as a Parcelable; every field has a default, so absent keys become
 * empty strings, zero counts or null.
 */
package com.example.myapplication.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without SerialName, such as avatar or comicName, read JSON keys spelled exactly as the
 * property names.
 */
@Serializable
@Parcelize
data class CirclePost(
    val id: String = "",
    @SerialName("user_id")
    val userId: String = "",
    @SerialName("users_name")
    val username: String = "",
    val avatar: String? = null,
    val userTitle: String? = null,
    val content: String = "",
    @SerialName("created_at")
    val createTime: String = "",
    val likes: Int = 0,
    @SerialName("reply_num")
    val replies: Int = 0,
    val type: String? = null,
    @SerialName("resource_id")
    val resourceId: String? = null,
    val comicName: String? = null,
    val comicCover: String? = null,
    @SerialName("topic_id")
    val topicId: String? = null,
    @SerialName("topic_users_name")
    val topicUsername: String? = null
) : Parcelable
