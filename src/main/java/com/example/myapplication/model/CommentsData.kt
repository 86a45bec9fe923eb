/*
 * Serializable wrapper around a comment list that may be absent.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentsData(
    val comments: List<Comment>? = null
)
