/*
 * Serializable wrapper holding a list of comments.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentsList(
    val comments: List<Comment> = emptyList()
)
