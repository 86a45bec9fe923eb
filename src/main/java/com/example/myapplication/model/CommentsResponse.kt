/*
 * Holds a decoded comments reply; every field has a default, so JSON lacking any key still
 * decodes.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentsResponse(
    val code: Int = 0,
    val msg: String = "",
    val list: CommentsList = CommentsList(),
    val data: CommentsData? = null,
    val total: Int? = null,
    val page: Int? = null,
    val size: Int? = null
)
