/*
 * Holds one comment record for JSON encoding and decoding with kotlinx.serialization, mapping
 * several JSON keys to differently named Kotlin properties.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Comment(
    val id: String = "",
    
    @SerialName("text")
    val content: String = "",
    
    @SerialName("uid")
    val userId: String = "",
    
    @SerialName("user_name")
    val username: String = "",
    
    @SerialName("user_pic")
    val avatar: String? = null,

    var userTitle: String? = null,
    
    @SerialName("addtime")
    val createTime: String = "",

    @SerialName("zan")
    val likes: Int = 0,
    
    @SerialName("reply_num")
    val replies: Int = 0,
    
    val type: String = "",
    val resourceId: String? = null,
    val topic_id: String? = null,
    val topic_username: String? = null
)
