/*
 * Decodes a reply holding a status code, a message and its categories.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Categories are read from the JSON key "list".
 */
@Serializable
data class ComicCategoriesResponse(
    val code: Int,
    val msg: String,
    @SerialName("list") val categories: List<ComicCategory>
)
