package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key "list" fills tags; a missing key fails decoding.
 */
@Serializable
data class ComicTagsResponse(
    val code: Int,
    val msg: String,
    @SerialName("list")
    val tags: List<ComicTag>
)
