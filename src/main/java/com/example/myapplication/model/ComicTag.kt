/*
 * Models a comic tag as a serializable id and name pair.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * Both properties lack defaults, so either missing key fails decoding.
 */
@Serializable
data class ComicTag(
    val id: String,
    val name: String
)
